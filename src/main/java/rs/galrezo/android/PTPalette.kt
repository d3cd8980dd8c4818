package rs.galrezo.android

import androidx.compose.ui.graphics.Color

/**
 * Private, so only this file can build or read these colour sets.
 */
private data class PTPalette(
    val background: Color,
    val surface: Color,
    val accent: Color,
    val muted: Color,
    val text: Color,
    val border: Color,
    val divider: Color,
    val error: Color,
)
