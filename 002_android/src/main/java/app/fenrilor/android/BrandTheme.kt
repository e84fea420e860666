/*
 * Provides the SDK's color palette to Compose UI through a static composition local that falls
 * back to the light palette when no provider supplies one, and brand() reads it from inside
 * composables. Because the local is static, providing a different palette recomposes the whole
 * subtree under the provider instead of only the places that read it.
 */
package app.fenrilor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// The SDK's own brand palette, separate from the host app's Material3 scheme.
val LocalBrand = staticCompositionLocalOf { LightBrand }

/** The current SDK brand palette. */
@ReadOnlyComposable
@Composable
fun brand(): BrandPalette = LocalBrand.current

/**
 * Colors are passed by position, so their order must follow BrandPalette's constructor parameters.
 */
val LightBrand = BrandPalette(
    Color(0xFFFFFFFF),
    Color(0xFFF7F7F6),
    Color(0xFFEFEFEE),
    Color(0xFFE3E3E1),
    Color(0xFFC7C7C5),
    Color(0xFF98989A),
    Color(0xFF757575),
    Color(0xFF474747),
    Color(0xFF2D2D2D),
    Color(0xFF0F0F0F),
    Color(0xFF047857),
    Color(0xFF9FD4BE),
    Color(0xFFD5EBE0),
    Color(0xFF053D2C),
    Color(0xFFFBEAEE),
    Color(0xFFF3C5CD),
    Color(0xFF7A1D2E),
    Color(0xFF047857),
    Color(0xFFF0B96B),
    Color(0xFF7A1D2E),
    Color(0x520B0F14),
    Color(0xFF0F0F0F),
    Color(0xFFFFFFFF),
)

/**
 * Uses the same parameter order as the light palette.
 */
val DarkBrand = BrandPalette(
    Color(0xFF1B1A18),
    Color(0xFF232220),
    Color(0xFF2D2B28),
    Color(0xFF3A3835),
    Color(0xFF4F4D49),
    Color(0xFF7F7C76),
    Color(0xFFA6A39D),
    Color(0xFFD2D0CA),
    Color(0xFFE8E6E0),
    Color(0xFFF7F6F1),
    Color(0xFF34B58A),
    Color(0xFF1F5A48),
    Color(0xFF142E26),
    Color(0xFFA8E5CA),
    Color(0xFF3A1820),
    Color(0xFF5C2333),
    Color(0xFFF7B6C0),
    Color(0xFF34B58A),
    Color(0xFFF0B96B),
    Color(0xFFF08599),
    Color(0x99000000),
    Color(0xFF34B58A),
    Color(0xFF08110D),
)
