package com.cysator.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** App palette: black canvas, white accent, red for danger. */
object Brand {
    val background = Color(0xFF000000)
    val surface = Color(0xFF1C1C1E)
    val surfaceElevated = Color(0xFF2C2C2E)
    val primaryText = Color(0xFFFFFFFF)
    val secondary = Color(0xFF9A9AA2)
    /**
     * Alpha 0x33 is 51/255, about 20% white over what lies behind it.
     */
    val separator = Color(0x33FFFFFF)
    val fill = Color(0xFF2C2C2E)
    val onPrimary = Color(0xFF000000)

    // Aliases mapped onto the palette.
    val Top = primaryText
    val Bottom = primaryText
    /**
     * Accent maps to the grey secondary. The white accent is gradient, built from primaryText.
     */
    val Accent = secondary
    val success = Color(0xFF34C759)
    val danger = Color(0xFFFF453A)

    /** The primary accent: solid flat white. */
    val gradient: Brush get() = Brush.linearGradient(listOf(primaryText, primaryText))

    /** Solid success color. */
    val arrivedGradient: Brush get() = Brush.linearGradient(listOf(success, success))

    /** Flat black canvas. */
    val screenGradient: Brush get() = Brush.verticalGradient(listOf(background, background))
}
