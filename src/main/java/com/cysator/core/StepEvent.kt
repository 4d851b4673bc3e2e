package com.cysator.core

/**
 * Emitted once per detected step. Stride is computed externally by [weinbergStride] from
 * [aMax]/[aMin].
 *
 * @param timestamp step time.
 * @param aMax accel-magnitude peak over the window since the last accepted step.
 * @param aMin accel-magnitude trough over the window.
 * @param index cumulative step count (1-based).
 */
data class StepEvent(
    val timestamp: Double,
    val aMax: Double,
    val aMin: Double,
    val index: Int,
)
