package com.cysator.core

/** Boundary model for motion activity samples. */
data class MotionActivitySample(
    val timestamp: Long,
    val type: MotionActivityType,
    val confidence: ActivityConfidence,
)
