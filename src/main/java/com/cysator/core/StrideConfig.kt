package com.cysator.core

/**
 * Stride model configuration.
 *
 * @property k the Weinberg scaling constant.
 * @property minStride lower clamp for a single stride estimate.
 * @property maxStride upper clamp for a single stride estimate.
 */
data class StrideConfig(
    val k: Double = 0.45,
    val minStride: Double = 0.3,
    val maxStride: Double = 1.0,
)
