package app.fenrilor.android

/** Heights for the coordinator root (`root`) and for the sheet's own
 *  `ComposeView` (`sheet`); see [sheetHeights]. */
data class SheetHeights(
    val root: Int,
    val sheet: Int,
)
