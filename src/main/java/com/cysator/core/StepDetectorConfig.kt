package com.cysator.core

/**
 * Step detector configuration.
 *
 * @property dcAlpha low-pass factor for the adaptive zero/DC estimate (0<a<1; smaller =
 *   slower tracking, better high-pass around zero).
 * @property minStepIntervalMs debounce: minimum gap between emitted steps (ms).
 * @property maxStepIntervalMs if the window between steps exceeds this, reset amplitude
 *   accumulators (walker stopped mid-pattern).
 * @property peakThreshold minimum AC-peak amplitude to count as a step.
 * @property minAmplitude minimum peak-to-trough amplitude for a detected step.
 */
data class StepDetectorConfig(
    val dcAlpha: Double = 0.02,
    val minStepIntervalMs: Double = 250.0,
    val maxStepIntervalMs: Double = 2000.0,
    val peakThreshold: Double = 0.8,
    val minAmplitude: Double = 1.2,
)
