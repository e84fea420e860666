package app.fenrilor.android

/**
 * The handle to the custom sheet. The hide/settle state machine lives
 * entirely in `ReportSheetHost`.
 */
interface ReportSheetHandle {
    /** Invoked once the sheet has settled hidden. */
    var onSettledHidden: () -> Unit

    /** Replaces the guard inputs; the resulting draggability is applied
     *  while the sheet is expanded. */
    fun updateGuard(
        loading: Boolean,
        dirty: Boolean,
        approved: Boolean,
    )

    /** Drives the sheet hidden and notifies [onSettledHidden] once it is
     *  hidden. */
    fun requestHide()

    /**
     * Invoked on every tap on the scrim, never gated on the guard state.
     */
    var onScrimTap: () -> Unit

    /**
     * Invoked when a swipe vetoed by the guard (see
     * `SheetGuardState.vetoesDirtySwipe`) dragged the sheet down; the host
     * snaps it back to expanded. Fires at most once until the sheet settles
     * expanded again.
     */
    var onDiscardPromptRequested: () -> Unit
}
