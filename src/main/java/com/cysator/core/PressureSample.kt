package com.cysator.core

/** One barometric pressure reading. */
data class PressureSample(
    val timestamp: Double,
    val pressureHpa: Double,
)
