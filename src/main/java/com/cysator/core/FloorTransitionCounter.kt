/*
 * Counts net floors climbed from a stream of timestamped pressure readings. Each add call compares
 * a sample with the previous one. A vertical rate of at least 0.15 m/s opens a ramp anchored at
 * the earlier pressure. Once the rate stays below that rate for two seconds, the altitude change
 * since the anchor is rounded to whole floors and added to netFloors; reset clears all of this
 * state.
 */
package com.cysator.core

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/** Counts net floors from pressure ramps, committing each ramp once the reading settles. */
class FloorTransitionCounter(private val floorHeightM: Double = 3.0) {
    companion object {
        private const val MOVING_RATE_M_PER_S = 0.15
        private const val SETTLE_SECONDS = 2.0
    }

    private var lastHpa: Double? = null
    private var lastT: Double? = null
    private var rampStartHpa: Double? = null
    private var quietSince: Double? = null

    var netFloors = 0
        private set

    /**
     * Barometric altitude of hpa relative to reference in metres; the value is positive when
     * pressure is lower, that is, when going up.
     */
    private fun altitude(hpa: Double, reference: Double): Double =
        (1.0 - (hpa / reference).pow(0.190295)) * 44330.0

    fun add(hpa: Double, t: Double) {
        val previousHpa = lastHpa
        val previousTime = lastT
        // The first sample, or one whose time does not advance, only becomes the new baseline, so
        // no rate is computed and the time difference is never zero.
        if (previousHpa == null || previousTime == null || t <= previousTime) {
            lastHpa = hpa
            lastT = t
            return
        }

        val rate = altitude(hpa, previousHpa) / (t - previousTime)
        if (abs(rate) >= MOVING_RATE_M_PER_S) {
            if (rampStartHpa == null) rampStartHpa = previousHpa
            quietSince = null
        } else if (rampStartHpa != null) {
            if (quietSince == null) quietSince = t
            // Any moving sample in between clears quietSince, which restarts the two-second wait.
            if (t - (quietSince ?: t) >= SETTLE_SECONDS) {
                val delta = altitude(hpa, rampStartHpa ?: hpa)
                // Ramps under 0.6 floor heights are dropped. With 3 m floors, a 7.5 m rise adds
                // round(2.5)=3, while a 1.5 m rise adds nothing but still closes the ramp.
                if (abs(delta) >= floorHeightM * 0.6) {
                    netFloors += (abs(delta) / floorHeightM).roundToInt() * if (delta > 0) 1 else -1
                }
                rampStartHpa = null
                quietSince = null
            }
        }

        lastHpa = hpa
        lastT = t
    }

    fun reset() {
        rampStartHpa = null
        lastHpa = null
        lastT = null
        quietSince = null
        netFloors = 0
    }
}
