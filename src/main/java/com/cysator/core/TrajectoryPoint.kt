/*
 * An immutable record of one trajectory sample: time, position, heading, step index and stride.
 */
package com.cysator.core

data class TrajectoryPoint(
    val timestamp: Double,
    val position: Vec2,
    val heading: Double,
    val step: Int,
    val stride: Double,
)
