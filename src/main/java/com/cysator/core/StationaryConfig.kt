package com.cysator.core

/**
 * Threshold/window configuration for [StationaryDetector].
 *
 * @property windowSize width of the sliding accelerometer-magnitude window.
 * @property accelVarianceThreshold accel-magnitude variance at/below which motion is judged absent.
 * @property gyroMagnitudeThreshold maximum |gyro| that counts as non-rotating.
 */
data class StationaryConfig(
    val windowSize: Int = 20,
    val accelVarianceThreshold: Double = 0.05,
    val gyroMagnitudeThreshold: Double = 0.2,
)
