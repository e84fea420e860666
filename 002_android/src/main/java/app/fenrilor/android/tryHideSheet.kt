package app.fenrilor.android

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

/**
 * Animates the sheet to hidden, then runs [finishDismiss].
 */
private suspend fun tryHideSheet(
    sheetState: AnchoredDraggableState<SheetAnchor>,
    finishDismiss: () -> Unit
) {
    // Awaits the hide animation; if it is cancelled, finishDismiss is skipped.
    sheetState.animateTo(SheetAnchor.Hidden)
    finishDismiss()
}
