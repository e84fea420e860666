package app.fenrilor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.graphics.Color

/** Saves an enum state as its ordinal; an out-of-range ordinal restores to the first entry. */
fun <T : Enum<T>> enumSaver(entries: List<T>): Saver<MutableState<T>, Int> =
    Saver(
        save = { it.value.ordinal },
        restore = { mutableStateOf(entries.getOrNull(it) ?: entries.first()) },
    )

/**
 * Each severity reads its own slot from the current brand palette, so dots follow the light or
 * dark theme.
 */
@ReadOnlyComposable
@Composable
fun Severity.dotColor(): Color = when (this) {
    Severity.LOW -> brand().sevLow
    Severity.MEDIUM -> brand().sevMed
    Severity.HIGH -> brand().sevHigh
}
