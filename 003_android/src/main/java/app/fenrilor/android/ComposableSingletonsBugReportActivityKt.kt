/*
 * Holds eleven composable lambdas in one object, each built once when the object first loads and
 * reused after that. Each field wraps the shared INSTANCE of a lambda class with
 * composableLambdaInstance, passing a distinct integer key and false as the tracked flag.
 */
package app.fenrilor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Covers every cast below, since each wrapper is cast to a generic function type that cannot be
 * checked at run time.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$BugReportActivityKt` {
  /**
   * Three-argument fields take a RowScope receiver, so they can only be invoked where a row scope
   * is available.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int,
      Unit> = composableLambdaInstance(-941582457, false,
      `ComposableSingletons$BugReportActivityKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_2: Function3<RowScope, Composer, Int,
      Unit> = composableLambdaInstance(-1482011963, false,
      `ComposableSingletons$BugReportActivityKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Two-argument fields need only a Composer and the trailing Int, so they fit any composable slot
   * without a receiver.
   */
  internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1117295008, false,
      `ComposableSingletons$BugReportActivityKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(759973887, false,
      `ComposableSingletons$BugReportActivityKt$6`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_5: Function3<RowScope, Composer, Int,
      Unit> = composableLambdaInstance(-1391067714, false,
      `ComposableSingletons$BugReportActivityKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_6: Function3<RowScope, Composer, Int,
      Unit> = composableLambdaInstance(-1052780164, false,
      `ComposableSingletons$BugReportActivityKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1547862615, false,
      `ComposableSingletons$BugReportActivityKt$9`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_8: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1717006390, false,
      `ComposableSingletons$BugReportActivityKt$10`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> =
      composableLambdaInstance(835293953, false,
      `ComposableSingletons$BugReportActivityKt$11`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * Field numbers do not follow the wrapped class suffixes: this field wraps class 2, and lambda_2
   * wraps class 4.
   */
  internal val lambda_10: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2071156378, false,
      `ComposableSingletons$BugReportActivityKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * Wraps class 3, so check the suffix rather than the field name before reordering or removing an
   * entry.
   */
  internal val lambda_11: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1990294627, false,
      `ComposableSingletons$BugReportActivityKt$3`.INSTANCE) as Function2<Composer, Int, Unit>
}
