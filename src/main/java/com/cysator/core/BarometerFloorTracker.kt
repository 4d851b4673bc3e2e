package com.cysator.core

import kotlin.collections.ArrayDeque
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Stima il piano corrente dalla pressione, rispetto a una pressione di riferimento.
 */
class BarometerFloorTracker(
    private val config: BarometerFloorConfig = BarometerFloorConfig(),
) {
    private var baselineHpaRaw: Double? = null
    private var baselineFloor: Int = 0
    private val window = ArrayDeque<Pair<Double, Double>>() // (timestamp_ms, pressure_hpa)

    var currentAltitudeM: Double = 0.0
        private set

    var currentFloor: Int = 0
        private set

    fun setBaseline(pressureHpa: Double, floor: Int = 0) {
        baselineHpaRaw = pressureHpa
        baselineFloor = floor
        currentFloor = floor
        currentAltitudeM = floor * config.floorHeightM
        // Keeps samples taken before the new baseline out of the plateau.
        window.clear()
    }

    val hasBaseline: Boolean
        get() = baselineHpaRaw != null

    /**
     * Elabora un campione di pressione; restituisce null finché non c'è un riferimento
     * o la finestra non è abbastanza lunga e stabile.
     */
    fun onPressure(sample: PressureSample): FloorUpdate? {
        val base = baselineHpaRaw ?: return null
        window.addLast(Pair(sample.timestamp, sample.pressureHpa))
        val cutoff = sample.timestamp - config.windowMs
        while (window.isNotEmpty() && window.first().first < cutoff)
            window.removeFirst()
        if (window.size < config.minSamples) return null
        val span = sample.timestamp - window.first().first
        // With the default 10000 ms, samples must span at least 8000 ms.
        if (span < config.windowMs * 0.8) return null

        val pressures = window.map { it.second }
        // An unsteady window returns null and leaves floor and altitude unchanged.
        if (stdDev(pressures) > config.stabilityStdHpa) return null
        val plateau = mean(pressures)
        // Altitudes count from floor 0, so the baseline's own floor is added.
        val altitude = altitudeFromPressure(plateau, base) + baselineFloor * config.floorHeightM
        currentAltitudeM = altitude

        val candidate = (altitude / config.floorHeightM).roundToInt()
        var changed = false
        if (candidate != currentFloor) {
            // il cambio di piano richiede di superare la metà del piano più l'isteresi
            val dir = (candidate - currentFloor).sign
            // With 3 m floors and 0.15 hysteresis, leaving floor 0 needs at least 1.95 m going up,
            // or at most -1.95 m going down. Rounding already picks floor 1 at 1.5 m, so between
            // 1.5 and 1.95 m the floor holds.
            val boundary = ((config.hysteresisFraction + 0.5) * dir + currentFloor) * config.floorHeightM
            val crossed = if (candidate > currentFloor) altitude >= boundary else altitude <= boundary
            if (crossed) {
                // This can jump several floors at once: at 7 m from floor 0, the candidate is 2
                // and the boundary is 1.95 m.
                currentFloor = candidate
                changed = true
            }
        }
        return FloorUpdate(sample.timestamp, currentFloor, altitude, changed)
    }

    fun reset() {
        baselineHpaRaw = null
        baselineFloor = 0
        window.clear()
        currentFloor = 0
        currentAltitudeM = 0.0
    }
}
