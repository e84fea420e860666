@file:JvmName("ReportSheetHostKt")

package app.fenrilor.android

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Slide offset, on the -1..1 scale, below which a dirty swipe is vetoed; just past the expanded
 * end at 1.
 */
internal const val DISCARD_TRIGGER_OFFSET = 0.85f

/**
 * With no keyboard the root takes the full content-frame height and the
 * sheet wraps its content; with the keyboard open the root shrinks to the
 * frame height minus `max(ime, nav)` and the sheet gets that height minus
 * the top inset.
 */
fun sheetHeights(
    contentFrameHeight: Int,
    imeBottom: Int,
    navBottom: Int,
    topInset: Int,
): SheetHeights =
    if (imeBottom == 0) {
        // Without a keyboard the bottom inset is ignored and the sheet sizes to its content.
        SheetHeights(contentFrameHeight, WRAP_CONTENT)
    } else {
        // E.g. frame 2000, ime 900, nav 120: available 1100; with top inset 80 the sheet gets
        // 1020.
        val available = contentFrameHeight - maxOf(imeBottom, navBottom)
        SheetHeights(available, available - topInset)
    }
