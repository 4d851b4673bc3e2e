package com.cysator.core

/** Snapshot of all navigation metrics. */
data class NavigationSnapshot(
    val position: Vec2,
    val distanceToCar: Double,     // m
    val heading: Double,           // rad
    val bearingToCar: Double,      // rad, local XY frame
    val relativeBearing: Double,   // rad, bearing to car minus heading
    val floor: Int,
    val floorDelta: Int,
    val uncertainty: Double,
    val stepCount: Int,
)
