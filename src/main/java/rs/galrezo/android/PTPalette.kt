/*
 * Declares an eight-role colour set, dark and light instances of it, and a composition local
 * through which screens read the active set.
 */
package rs.galrezo.android

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The colour set that MainActivity picks and the screens read through LocalPTPalette.
 */
data class PTPalette(
    val background: Color,
    val surface: Color,
    val accent: Color,
    val muted: Color,
    val text: Color,
    val border: Color,
    val divider: Color,
    val error: Color,
)

/**
 * Also serves as the fallback for LocalPTPalette when no provider is present.
 */
val DarkPalette = PTPalette(
    background = Color(0xFF081921),
    surface = Color(0xFF0F2730),
    accent = Color(0xFF34D8A8),
    muted = Color(0xFF9DB4BC),
    text = Color(0xFFEAF4F6),
    border = Color(0xFF24444F),
    divider = Color(0xFF1A3540),
    error = Color(0xFFFF8A80),
)

val LightPalette = PTPalette(
    background = Color(0xFFF2F6F7),
    surface = Color(0xFFFFFFFF),
    accent = Color(0xFF0B7A5C),
    muted = Color(0xFF52666E),
    text = Color(0xFF0B1F26),
    border = Color(0xFFC9D6DA),
    divider = Color(0xFFE0E8EA),
    error = Color(0xFFC62828),
)

/**
 * With staticCompositionLocalOf, providing a different palette recomposes everything under the
 * provider rather than only the readers, which suits a rarely changing theme value.
 */
val LocalPTPalette = staticCompositionLocalOf { DarkPalette }
