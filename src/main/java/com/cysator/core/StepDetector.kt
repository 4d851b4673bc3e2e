package com.cysator.core

/**
 * Causal step detector.
 *
 * Operates on the total-acceleration MAGNITUDE (so it is orientation-invariant), with an
 * adaptive zero/DC estimate so the signal high-passes around zero. A step registers when:
 *
 * 1. the AC signal is a LOCAL MAX at least `config.peakThreshold` (a true peak-detection
 *    scheme, not just threshold crossings), and
 * 2. it is at least `config.minStepIntervalMs` after the previous step (debounce), and
 * 3. the peak-to-trough amplitude between the previous and current step is at least
 *    `config.minAmplitude`.
 *
 * Amplitude (`aMax`/`aMin`) tracks the signal extremes since the last accepted step and feeds
 * the Weinberg stride. A window longer than `config.maxStepIntervalMs` with no step resets the
 * amplitude accumulator (walker stopped mid-pattern).
 *
 * No stillness gating here (that is [StationaryDetector]).
 */
class StepDetector(private val config: StepDetectorConfig = StepDetectorConfig()) {

    private var dc: Double? = null
    private var prevAc: Double = 0.0
    private var prevPrevAc: Double = 0.0
    private var prevT: Double = 0.0
    private var have: Int = 0  // how many samples have been processed, capped at 2
    private var lastStepT: Double = Double.NEGATIVE_INFINITY
    private var strideMax: Double = Double.NEGATIVE_INFINITY
    private var strideMin: Double = Double.POSITIVE_INFINITY
    private var count: Int = 0

    val stepCount: Int get() = count

    /** Feed one sample. Returns a [StepEvent] if a step is emitted, else null. */
    fun onSample(sample: ImuSample): StepEvent? {
        val m = norm3(sample.accel)

        // Adaptive DC/zero estimate (slow low-pass on the magnitude).
        dc = if (dc == null) m else dc!! + config.dcAlpha * (m - dc!!)
        val ac = m - dc!!

        // Track amplitude extremes since the last accepted step.
        if (m > strideMax) strideMax = m
        if (m < strideMin) strideMin = m

        var event: StepEvent? = null
        // The peak test is on prevAc, one sample late, because it needs both neighbours. The event
        // therefore carries prevT, not the current timestamp.
        if (have >= 2) {
            // prevAc is a local max if it exceeds the earlier neighbour and is not below the current one.
            val isLocalMax = prevAc > prevPrevAc && prevAc >= ac
            val clearsThreshold = prevAc >= config.peakThreshold
            val windowHasAmplitude = (strideMax - strideMin) >= config.minAmplitude
            // Timestamps are compared directly with the Ms settings, so they must be in
            // milliseconds. lastStepT starts at -infinity, and goes back there after a pause, so
            // the first peak always passes.
            val debounced = (prevT - lastStepT) >= config.minStepIntervalMs

            if (isLocalMax && clearsThreshold && windowHasAmplitude && debounced) {
                count += 1
                // The stride for THIS step is computed over the window since the last accepted
                // step — that is why we evaluate strideMax/strideMin BEFORE resetting them below.
                event = StepEvent(
                    timestamp = prevT,
                    aMax = strideMax,
                    aMin = strideMin,
                    index = count,
                )
                lastStepT = prevT
                // Reset amplitude accumulators to the current sample so the NEXT interval
                // accumulates a fresh peak-to-trough span.
                strideMax = m
                strideMin = m
            }
        }

        // Stop detection: if too long since the last step, reset amplitude accumulators once; the
        // next step is then taken as a first one.
        if (lastStepT != Double.NEGATIVE_INFINITY &&
            (sample.timestamp - lastStepT) > config.maxStepIntervalMs
        ) {
            strideMax = m
            strideMin = m
            lastStepT = Double.NEGATIVE_INFINITY
        }

        prevPrevAc = prevAc
        prevAc = ac
        prevT = sample.timestamp
        have = minOf(have + 1, 2)
        return event
    }

    fun reset() {
        dc = null
        prevAc = 0.0
        prevPrevAc = 0.0
        prevT = 0.0
        have = 0
        lastStepT = Double.NEGATIVE_INFINITY
        strideMax = Double.NEGATIVE_INFINITY
        strideMin = Double.POSITIVE_INFINITY
        count = 0
    }
}
