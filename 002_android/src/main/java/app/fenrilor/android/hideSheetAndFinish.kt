package app.fenrilor.android

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

/**
 * Animates the sheet to hidden, then runs [finishDismiss].
 */
private suspend fun hideSheetAndFinish(
    sheetState: AnchoredDraggableState<SheetAnchor>,
    finishDismiss: () -> Unit
) {
    // Suspends until the hide animation settles, so finishDismiss runs after the sheet is hidden.
    sheetState.animateTo(SheetAnchor.Hidden)
    finishDismiss()
}
