package com.cysator.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** App palette: black canvas, white accent, red for danger. */
object Brand {
    val Background = Color(0xFF000000)
    val Surface = Color(0xFF1C1C1E)
    val SurfaceElevated = Color(0xFF2C2C2E)
    val PrimaryText = Color(0xFFFFFFFF)
    val Secondary = Color(0xFF9A9AA2)
    /**
     * Alpha 0x33 is 51/255, about 20% white over what lies behind it.
     */
    val Separator = Color(0x33FFFFFF)
    val Fill = Color(0xFF2C2C2E)
    val OnPrimary = Color(0xFF000000)

    // Aliases mapped onto the palette.
    val Top = PrimaryText
    val Bottom = PrimaryText
    /**
     * Accent maps to the grey Secondary. The white accent is gradient, built from PrimaryText.
     */
    val Accent = Secondary
    val Success = Color(0xFF34C759)
    val Danger = Color(0xFFFF453A)

    /** The primary accent: solid flat white. */
    val gradient: Brush get() = Brush.linearGradient(listOf(PrimaryText, PrimaryText))

    /** Solid success color. */
    val arrivedGradient: Brush get() = Brush.linearGradient(listOf(Success, Success))

    /** Flat black canvas. */
    val screenGradient: Brush get() = Brush.verticalGradient(listOf(Background, Background))
}
