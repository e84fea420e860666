/*
 * Bug report categories, each holding its display label's string resource.
 */
package app.fenrilor.android

import androidx.annotation.StringRes

enum class BugType(@param:StringRes val labelRes: Int) {
    BUG(R.string.fenrilor_type_bug),
    UI(R.string.fenrilor_type_ui),
    CRASH(R.string.fenrilor_type_crash),
}
