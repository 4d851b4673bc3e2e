@file:JvmName("BaroFilterKt")

package com.cysator.core

import kotlin.math.abs
import kotlin.math.pow

/**
 * Riporta la pressione di parcheggio alla pressione attuale, applicando la variazione
 * misurata all'ingresso.
 */
fun FloorEstimator.reAnchoredParkHpa(parkHpa: Double, entryAtParkHpa: Double, entryNowHpa: Double): Double =
    parkHpa + (entryNowHpa - entryAtParkHpa)

/**
 * Altezza di un piano (m) osservata tra ingresso e parcheggio per un piano confermato,
 * o null se fuori dall'intervallo plausibile 2.4–4.5 m.
 */
fun FloorEstimator.observedFloorHeightM(parkHpa: Double, entryHpa: Double, confirmedFloor: Int): Double? {
    // Floor 0 has no height to divide by.
    if (confirmedFloor == 0) return null
    // Barometric height formula; near 1013 hPa, a drop of about 0.36 hPa gives about 3 m.
    val dh = abs(44330.0 * (1.0 - (parkHpa / entryHpa).pow(0.190295)))
    // abs keeps below-ground floors positive.
    val perPiano = dh / abs(confirmedFloor)
    return if (perPiano in 2.4..4.5) perPiano else null
}
