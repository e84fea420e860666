/*
 * Tracks sheet anchor changes, marking the shared flag once the sheet expands and calling the
 * dismiss callback when it later settles at Hidden.
 */
package app.fenrilor.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class SheetAnchorCollector(
    private val finishDismiss: () -> Unit,
    private val sheetShown: MutableState<Boolean>
) : FlowCollector<SheetAnchor> {
    override suspend fun emit(value: SheetAnchor) {
        when (value) {
            // This collector never clears the flag, so each later Hidden emission calls
            // finishDismiss again.
            SheetAnchor.Expanded -> sheetShown.value = true
            SheetAnchor.Hidden -> {
                // Only dismiss once the sheet has actually been shown.
                if (!sheetShown.value) return
                finishDismiss()
            }
        }
    }
}
