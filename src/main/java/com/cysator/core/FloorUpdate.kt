package com.cysator.core

/** One floor sample on the altitude timeline. */
data class FloorUpdate(
    val timestamp: Double,
    val floor: Int,
    val altitudeM: Double,
    val changed: Boolean
)
