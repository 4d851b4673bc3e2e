package com.cysator.core

import kotlin.collections.ArrayDeque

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
