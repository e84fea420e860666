package app.fenrilor.android

import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.compose.ui.platform.ComposeView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Owns the scrim and the sheet `ComposeView` inside a `CoordinatorLayout`
 * and implements [ReportSheetHandle] over Material's `BottomSheetBehavior`.
 */
class ReportSheetHost(
    context: Context,
    private val scrimColor: Int,
) : ReportSheetHandle {
    override var onSettledHidden: () -> Unit = {}
    override var onScrimTap: () -> Unit = {}
    override var onDiscardPromptRequested: () -> Unit = {}

    private var guard = SheetGuardState()
    private var hiddenNotified = false

    /** Set once a vetoed swipe has requested the discard prompt; cleared when
     *  the sheet settles expanded, so a further swipe can request it again.
     *  Starts set, so the opening slide, before the first settle, requests none. */
    private var discardPromptFired = true

    /**
     * The sheet's content view.
     */
    val composeView = ComposeView(context)

    private val scrim = View(context)
    private val behavior: BottomSheetBehavior<ComposeView> = BottomSheetBehavior()

    val root: CoordinatorLayout

    private val callback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(
                bottomSheet: View,
                newState: Int,
            ) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> notifyHidden()
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        // Re-armed only on expanded, so a hidden state reported by both the
                        // callback and the posted check in requestHide notifies once.
                        hiddenNotified = false // re-armed for the next hide
                        discardPromptFired = false
                        // Applies any guard change that arrived while the sheet was not expanded.
                        applyDraggability()
                    }
                }
            }

            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float,
            ) {
                // Maps the slide offset, -1 at hidden to 1 at expanded, onto 0..1 alpha; e.g.
                // offset 0 gives 0.5, and the clamp keeps overshoot in range.
                scrim.alpha = ((slideOffset + 1f) / 2f).coerceIn(0f, 1f)
                // Checked on every slide frame, so the expanded snap-back below runs before the
                // drag can reach the hidden state.
                if (guard.vetoesDirtySwipe(slideOffset)) {
                    // A vetoed swipe asks for the discard prompt once and the
                    // sheet is snapped back to expanded.
                    if (!discardPromptFired) {
                        discardPromptFired = true
                        onDiscardPromptRequested()
                    }
                    // Set on every vetoed frame, not only the first, so the sheet keeps being
                    // pulled back while the finger is still dragging.
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

    init {
        root =
            CoordinatorLayout(context).apply {
                layoutParams = CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            }
        scrim.setBackgroundColor(scrimColor)
        scrim.alpha = 0f
        scrim.setOnClickListener { onScrimTap() }
        root.addView(scrim, CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // The sheet `ComposeView` carries the Material behaviour.
        composeView.layoutParams =
            CoordinatorLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                this.behavior = this@ReportSheetHost.behavior
            }
        root.addView(composeView)

        // Keyboard handling: re-measure the root and the sheet from the
        // insets (see [sheetHeights]) so the sheet sits above the keyboard,
        // then pass the insets on to the sheet content.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            (view.parent as? View)?.let { contentFrame ->
                if (contentFrame.height > 0) { // not laid out yet: nothing to measure against
                    val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                    val status = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                    val sheetHeights = sheetHeights(contentFrame.height, ime, nav, status)
                    if (view.layoutParams.height != sheetHeights.root) {
                        // Reassigned only when the height changes, because setting layoutParams
                        // requests a new layout each time.
                        view.layoutParams = view.layoutParams.apply { height = sheetHeights.root }
                    }
                    if (composeView.layoutParams.height != sheetHeights.sheet) {
                        composeView.layoutParams = composeView.layoutParams.apply { height = sheetHeights.sheet }
                    }
                }
            }
            // Always forwarded, even before the first layout, so the sheet content still receives
            // the insets.
            ViewCompat.dispatchApplyWindowInsets(composeView, insets)
            insets
        }

        behavior.isFitToContents = true
        behavior.skipCollapsed = true // a dismissal is a HIDE, never a collapse
        behavior.isHideable = true
        // Starts non-draggable; the guard decides draggability once the sheet first settles
        // expanded.
        behavior.isDraggable = false
        // Starts hidden so the first expand, requested after content is measured, animates in from
        // below.
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        // Registered after the initial state is set, so the starting hidden state does not fire
        // notifyHidden.
        behavior.addBottomSheetCallback(callback)

        // Expand the sheet once, the first time its content has a measured
        // height; later layout changes do not re-request the expanded state.
        composeView.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (!enteredExpand && v.height > 0) {
                enteredExpand = true
                // Requested only after a non-zero height, since expanding a zero-height sheet
                // would have nothing to show.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    /**
     * Declared after init but only read by the layout listener, which runs after construction, so
     * it is initialized by then.
     */
    private var enteredExpand = false

    private fun applyDraggability() {
        behavior.isDraggable = guard.draggable
    }

    override fun updateGuard(
        loading: Boolean,
        dirty: Boolean,
        approved: Boolean,
    ) {
        guard = SheetGuardState(loading, dirty, approved)
        // Draggability is applied only while expanded; otherwise it is
        // applied when the sheet next settles expanded (`onStateChanged`).
        if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) applyDraggability()
    }

    override fun requestHide() {
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        // If the state change produces no callback (e.g. the sheet was never
        // laid out), notify from here; `hiddenNotified` prevents a double
        // notification.
        composeView.post { if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) notifyHidden() }
    }

    /** Notifies [onSettledHidden] at most once until the sheet settles
     *  expanded again. */
    private fun notifyHidden() {
        if (hiddenNotified) return
        hiddenNotified = true
        onSettledHidden()
    }
}
