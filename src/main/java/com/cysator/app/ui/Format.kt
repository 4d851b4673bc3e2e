package com.cysator.app.ui

import java.util.Locale
import kotlin.math.roundToInt

/** Floor label as the widget shows it: 0 → "G", -2 → "B2", 3 → "L3". */
fun floorLabel(f: Int): String = when {
    f == 0 -> "G"
    f < 0 -> "B${-f}"
    else -> "L$f"
}

/** Whole metres below 1 km ("86 m"), else kilometres with one decimal ("1.2 km"). */
fun distanceLabel(m: Double): String =
    if (m < 1000) "${m.roundToInt()} m" else String.format(Locale.US, "%.1f km", m / 1000)
