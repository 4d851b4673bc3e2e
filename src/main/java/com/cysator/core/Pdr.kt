/*
 * Dead-reckons a 2D walking path from IMU samples. Every sample advances the heading filter, using
 * the gyro and any compass reading no older than compassMaxAgeMs, and feeds the stationary
 * detector. When the step detector reports a step while not stationary, a stride computed from the
 * step's acceleration extremes moves the position along the current heading. Position and distance
 * accumulate here until reset. onCompass only stores the latest reading, which onImu picks up on
 * its next sample.
 */
package com.cysator.core

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Robust-PDR front-end. */
class Pdr(
    step: StepDetectorConfig = StepDetectorConfig(),
    private val strideConfig: StrideConfig = StrideConfig(),
    headingAlpha: Double = 0.98,
    stationary: StationaryConfig = StationaryConfig(),
    private val compassMaxAgeMs: Double = 3000.0,
) {
    private val steps = StepDetector(step)
    private val headingFilter = HeadingFilter(headingAlpha)
    private val stationaryDetector = StationaryDetector(stationary)

    private var pos: Vec2 = Vec2.ZERO
    private var lastT: Double? = null
    private var compassHeading = 0.0
    private var compassT: Double? = null
    private var _distance = 0.0

    fun setOrigin(position: Vec2) { pos = position }

    fun setInitialHeading(rad: Double) { headingFilter.heading = rad }

    fun onCompass(timestamp: Double, headingRad: Double) {
        compassT = timestamp
        compassHeading = headingRad
    }

    val position: Vec2 get() = pos
    val heading: Double get() = headingFilter.heading
    val stepCount: Int get() = steps.stepCount
    val distanceTraveled: Double get() = _distance
    val isStationary: Boolean get() = stationaryDetector.isStationary()

    fun onImu(sample: ImuSample): TrajectoryPoint? {
        // Converts millisecond timestamps to a step in seconds, clamped at 0 for out-of-order
        // samples and 0 on the first sample; for example, 1000 then 1020 gives 0.02.
        val dt = lastT?.let { max(0.0, (sample.timestamp - it) / 1000.0) } ?: 0.0
        lastT = sample.timestamp
        // A reading older than compassMaxAgeMs (default 3000) is passed as null.
        val compass = compassT
            ?.takeIf { sample.timestamp - it <= compassMaxAgeMs }
            ?.let { compassHeading }
        // Heading integrates on every sample, even without a step, so turns made while standing
        // are kept. Gyro z is counter-clockwise positive, the heading clockwise from north.
        headingFilter.update(-sample.gyro.z, dt, compass)

        // Both detectors see every sample before any early return.
        val stationaryNow = stationaryDetector.onSample(sample)
        val step = steps.onSample(sample) ?: return null
        // A step detected while stationary neither moves the position nor adds distance.
        if (stationaryNow) return null

        val stride = weinbergStride(step.aMax, step.aMin, strideConfig)
        val theta = headingFilter.heading
        // The heading is clockwise from north, so x takes sin and y takes cos; a heading of π/2
        // with a 0.7 stride adds 0.7 to x.
        pos = Vec2(pos.x + sin(theta) * stride, pos.y + cos(theta) * stride)
        _distance += stride
        return TrajectoryPoint(step.timestamp, pos, theta, step.index, stride)
    }

    /**
     * compassHeading is not cleared, but it goes unused until the next onCompass, because compassT
     * is cleared.
     */
    fun reset() {
        steps.reset()
        headingFilter.reset()
        stationaryDetector.reset()
        pos = Vec2.ZERO
        lastT = null
        compassT = null
        _distance = 0.0
    }
}
