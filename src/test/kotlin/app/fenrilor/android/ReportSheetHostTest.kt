/*
 * Exercises ReportSheetHost, which places a bottom sheet over a scrim. It covers scrim taps and
 * hide callbacks, the drag guard, the sheet height maths used when the keyboard opens, and the
 * light and dark palettes. shownHost attaches a host to a real activity and waits for the sheet to
 * expand before any test touches it.
 */
package app.fenrilor.android

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.toArgb
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportSheetHostTest {
    private fun shownHost(): ReportSheetHost {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val host = ReportSheetHost(activity, LightBrand.scrim.toArgb())
        activity.setContentView(host.root)
        host.composeView.setContent { Text("sheet") }
        val behavior = BottomSheetBehavior.from(host.composeView)
        // Expansion settles on later looper turns, so it is polled.
        idleUntil { behavior.state == BottomSheetBehavior.STATE_EXPANDED }
        return host
    }

    @Test
    fun scrimTapsReachTheHostAndRequestHideSettlesHiddenOnce() {
        val host = shownHost()
        var taps = 0
        var hidden = 0
        host.onScrimTap = { taps++ }
        host.onSettledHidden = { hidden++ }

        // The scrim is the root's first child.
        host.root.getChildAt(0).performClick()
        assertEquals(1, taps)
        host.requestHide()
        idleUntil { hidden > 0 }
        // One more looper pass catches any second hidden callback.
        idleUntil { true }
        assertEquals(1, hidden)
    }

    @Test
    fun theGuardBlocksDraggingWhileLoadingAndVetoesADirtySwipe() {
        val host = shownHost()
        val behavior = BottomSheetBehavior.from(host.composeView)
        // Dragging is turned off while loading; a dirty sheet that isn't loading stays draggable.
        host.updateGuard(loading = true, dirty = false, approved = false)
        assertFalse(behavior.isDraggable)
        host.updateGuard(loading = false, dirty = true, approved = false)
        assertTrue(behavior.isDraggable)

        val dirty = SheetGuardState(dirty = true)
        // A sheet that is dirty, unapproved and not loading vetoes at 0.5 but not at 0.9; an
        // approved, loading or clean sheet never vetoes at 0.5.
        assertTrue(dirty.vetoesDirtySwipe(0.5f))
        assertFalse(dirty.vetoesDirtySwipe(0.9f))
        assertFalse(dirty.copy(approved = true).vetoesDirtySwipe(0.5f))
        assertFalse(dirty.copy(loading = true).vetoesDirtySwipe(0.5f))
        assertFalse(SheetGuardState().vetoesDirtySwipe(0.5f))
    }

    @Test
    fun sheetHeightsMakeRoomForTheKeyboard() {
        // Worked numbers: with no inset the sheet takes the full 2000 and wraps its content; with
        // 900 it gets 2000 - 900 = 1100 and the inner height 1100 - 80 = 1020; an inset of 50
        // behaves like 120, giving 1880 and 1800.
        assertEquals(SheetHeights(2000, WRAP_CONTENT), sheetHeights(2000, 0, 120, 80))
        assertEquals(SheetHeights(1100, 1020), sheetHeights(2000, 900, 120, 80))
        assertEquals(SheetHeights(1880, 1800), sheetHeights(2000, 50, 120, 80))
    }

    @Test
    fun lightAndDarkPalettesDiffer() {
        assertNotEquals(LightBrand.paper, DarkBrand.paper)
        assertNotEquals(LightBrand.ink, DarkBrand.ink)
        // Pins one exact colour value.
        assertEquals(LightBrand.sevHigh.toArgb(), 0xFF7A1D2E.toInt())
    }
}
