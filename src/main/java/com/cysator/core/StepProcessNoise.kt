package com.cysator.core

/**
 * Per-step process-noise parameters.
 *
 * @property strideStd per-step stride noise std.
 * @property headingStd per-step heading noise std.
 */
data class StepProcessNoise(
    val strideStd: Double = 0.15,
    val headingStd: Double = 0.08,
)
