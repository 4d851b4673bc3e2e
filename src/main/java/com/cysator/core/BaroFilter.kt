package com.cysator.core

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.pow

/**
 * Filtro per la sorgente altimetro: finestra temporale scorrevole + mediana.
 * La pressione stabile viene aggiornata quando lo spread (max−min) della finestra
 * resta entro [stableSpreadHpa], oppure dopo [starvationSeconds] senza aggiornamenti.
 */
class BaroFilter(
    private val windowSeconds: Double = 2.0,
    private val stableSpreadHpa: Double = 0.15,
    private val starvationSeconds: Double = 10.0,
) {
    private data class Sample(val hpa: Double, val t: Double)

    private val window = ArrayDeque<Sample>()
    private var lastStableT: Double? = null

    /** Ultima pressione stabile (hPa), o null se non ancora disponibile. */
    var stableHpa: Double? = null
        private set

    /** Per diagnostica / test: mediana attuale (anche instabile). */
    var medianHpa: Double? = null
        private set

    /**
     * Aggiunge un campione (hPa, tempo in secondi) e restituisce la pressione stabile corrente.
     */
    fun add(hpa: Double, t: Double): Double? {
        window.addLast(Sample(hpa, t))

        // scarta i campioni più vecchi della finestra
        while (window.isNotEmpty() && t - window.first().t > windowSeconds)
            window.removeFirst()

        if (window.isEmpty()) return stableHpa

        val win = window.map { it.hpa }.sorted()
        val n = win.size
        // For an even count this takes the upper middle value, e.g. four samples give index 2.
        val med = win[n / 2]
        medianHpa = med

        // senza un aggiornamento stabile da troppo tempo si accetta comunque la mediana
        val lastT = lastStableT ?: window.first().t
        val starving = t - lastT >= starvationSeconds

        // finestra stabile se lo spread resta entro stableSpreadHpa
        if (win.last() - win.first() <= stableSpreadHpa || starving) {
            stableHpa = med
            // Forced updates also move this, so the next forced one comes starvationSeconds later.
            lastStableT = t
        }
        return stableHpa
    }

    fun reset() { window.clear(); stableHpa = null; medianHpa = null; lastStableT = null }
}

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
