package app.fenrilor.android

import androidx.compose.ui.graphics.Color

/** The brand colour palette used by the reporting UI. */
data class BrandPalette(
    val paper: Color, val cream50: Color, val cream100: Color, val cream200: Color,
    val cream300: Color, val warm400: Color, val warm500: Color, val warm600: Color, val warm700: Color,
    val ink: Color,
    val accent: Color, val accentSoft: Color, val accentTint: Color, val accentInk: Color,
    val dangerBg: Color, val dangerBorder: Color, val dangerText: Color,
    val sevLow: Color, val sevMed: Color, val sevHigh: Color,
    val scrim: Color,
    val primary: Color,
    val onPrimary: Color,
)
