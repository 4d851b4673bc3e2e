package com.cysator.core

/** One raw IMU frame. */
data class ImuSample(
    val timestamp: Double, // ms
    val accel: Vec3,
    val gyro: Vec3,
)
