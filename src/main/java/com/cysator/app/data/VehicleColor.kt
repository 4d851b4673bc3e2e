/*
 * Holds the fixed named colour swatches for vehicles; the first, Graphite, is the default colorHex
 * for new vehicles and for JSON without one.
 */
package com.cysator.app.data

object VehicleColor {
    data class Swatch(val name: String, val hex: String)

    val palette = listOf(
        Swatch("Graphite", "#3A3A3C"),
        Swatch("Silver", "#AEAEB2"),
        Swatch("White", "#F2F2F7"),
        Swatch("Black", "#1C1C1E"),
        Swatch("Red", "#FF3B30"),
        Swatch("Blue", "#0A84FF"),
        Swatch("Green", "#34C759"),
        Swatch("Orange", "#FF9500"),
        Swatch("Yellow", "#FFD60A"),
        Swatch("Pink", "#FF2D55")
    )
}
