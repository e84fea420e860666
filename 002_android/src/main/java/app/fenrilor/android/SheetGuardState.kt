package app.fenrilor.android

/**
 * The three dismissal-guard inputs, collected as one struct so the guard
 * rules live in the named members below.
 */
data class SheetGuardState(
    val loading: Boolean = false,
    val dirty: Boolean = false,
    val approved: Boolean = false,
) {
    /**
     * Only loading blocks dragging; a dirty sheet stays draggable so vetoesDirtySwipe can catch
     * the swipe.
     */
    val draggable: Boolean get() = !loading

    /** Vetoes a swipe below [DISCARD_TRIGGER_OFFSET] on a dirty sheet that is
     *  neither [approved] nor [loading]. */
    fun vetoesDirtySwipe(slideOffset: Float): Boolean =
        !approved && !loading && dirty && slideOffset < DISCARD_TRIGGER_OFFSET
}
