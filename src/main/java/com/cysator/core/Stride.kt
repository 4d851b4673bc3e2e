package com.cysator.core

import kotlin.math.max
import kotlin.math.pow

/*
 * Weinberg stride estimator + one-shot calibrator.
 *
 * Stride = K * (aMax - aMin)^(1/4), clamped to [minStride, maxStride].
 */

/** Per-step stride from the accel-magnitude peak/trough amplitude. */
fun weinbergStride(
    aMax: Double,
    aMin: Double,
    config: StrideConfig = StrideConfig(),
): Double {
    // Clamping the amplitude at zero keeps pow(0.25) off negatives, which would give NaN. Example:
    // amplitude 16 gives 0.45 * 2 = 0.9.
    val amplitude = max(0.0, aMax - aMin)
    val raw = config.k * amplitude.pow(0.25)
    return clamp(raw, config.minStride, config.maxStride)
}

/**
 * One-shot K fit so the `amplitudes` produce a known `knownDistanceM` over N steps.
 *
 * Returns the K such that summing the unclamped per-step strides equals the known distance.
 * Returns the default K if `amplitudes` is empty, `knownDistanceM <= 0`, or the summed
 * fourth roots are zero (see [StrideConfig.k] default).
 *
 * Note: this does NOT clamp K (the clamp happens per-stride in [weinbergStride]).
 */
fun calibrateK(amplitudes: List<Double>, knownDistanceM: Double): Double {
    val default = StrideConfig().k
    if (amplitudes.isEmpty() || knownDistanceM <= 0.0) {
        return default
    }
    // Sum of fourth roots of the (non-negative) amplitudes.
    var sumBase = 0.0
    for (a in amplitudes) {
        sumBase += max(0.0, a).pow(0.25)
    }
    // This happens when every amplitude is <= 0, and it avoids dividing by zero.
    if (sumBase == 0.0) {
        return default
    }
    // Example: 10 m over strides whose roots sum to 20 gives K = 0.5. Clamped strides may not sum
    // back to the distance.
    return knownDistanceM / sumBase
}
