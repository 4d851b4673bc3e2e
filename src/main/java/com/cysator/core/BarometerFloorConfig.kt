package com.cysator.core

/**
 * Configurazione del rilevamento del piano tramite barometro.
 */
data class BarometerFloorConfig(
    /** Height of a floor in meters. */
    val floorHeightM: Double = 3.0,
    /** Plateau integration window in ms. */
    val windowMs: Double = 10000.0,
    /** Maximum pressure standard deviation (hPa) for the window to count as stable. */
    val stabilityStdHpa: Double = 0.10,
    /** Extra fraction of a floor beyond the half-way point needed to change floor. */
    val hysteresisFraction: Double = 0.15,
    /** Minimum number of samples in the window. */
    val minSamples: Int = 5,
)
