package com.cysator.core

import kotlin.math.atan2

/**
 * Coordinator wiring the full stack: PDR step detection -> PositionEKF
 * prediction (process model built from the final stride and heading), the
 * barometer floor tracker, and coordinate-frame derivation.
 *
 * The car anchor position is (0, 0) in the local frame by definition; vertical
 * separation is a whole-number floor delta.
 */
class IndoorTracker(
    step: StepDetectorConfig = StepDetectorConfig(),
    stride: StrideConfig = StrideConfig(),
    headingAlpha: Double = 0.98,
    stationary: StationaryConfig = StationaryConfig(),
    floor: BarometerFloorConfig = BarometerFloorConfig(),
    private val stepNoise: StepProcessNoise = StepProcessNoise(),
) {
    private val pdr = Pdr(step, stride, headingAlpha, stationary)
    private var ekf = PositionEkf(Vec2.ZERO, 0.25)
    private val floorTracker = BarometerFloorTracker(floor)

    /** Floor the anchor was captured on. */
    var carFloor: Int = 0
        private set

    /** Breadcrumb trail of fused positions for the 2D map. */
    val breadcrumb = ArrayList<Vec2>()

    /** Reset all state and anchor the car at (0,0) on [carFloor]. */
    fun start(baselinePressureHpa: Double? = null) {
        pdr.reset()
        ekf = PositionEkf(Vec2.ZERO, 0.25)
        breadcrumb.clear()
        breadcrumb.add(Vec2.ZERO)
        // carFloor is only ever set to 0, so floorDelta equals -floor. For example, two floors up
        // gives -2.
        carFloor = 0
        floorTracker.reset()
        if (baselinePressureHpa != null) floorTracker.setBaseline(baselinePressureHpa)
    }

    /** Feed one motion frame. Injects PDR increments into the EKF on a step. */
    fun onMotion(accel: Vec3, gyro: Vec3, heading: Double, timestampMs: Double): NavigationSnapshot {
        // The compass goes in before the IMU frame, so a step found in this frame can use this
        // frame's heading.
        pdr.onCompass(timestampMs, heading)
        val step = pdr.onImu(ImuSample(timestampMs, accel, gyro))
        if (step != null) {
            ekf.predictStep(step.stride, step.heading, stepNoise)
            // One point per step. Only start and reset clear the trail.
            breadcrumb.add(ekf.state)
        } else if (pdr.isStationary) {
            ekf.zeroVelocityUpdate()
        }
        return snapshot()
    }

    /** Feed one barometer frame (ms). */
    fun onPressure(hpa: Double, timestampMs: Double): FloorUpdate? =
        floorTracker.onPressure(PressureSample(timestampMs, hpa))

    /** Inject an absolute position fix. */
    fun fuseAbsolutePosition(z: Vec2, accuracyM: Double) {
        ekf.updatePositionIsotropic(z, accuracyM)
    }

    /** Current navigation metrics. */
    fun snapshot(): NavigationSnapshot {
        val pos = ekf.state
        val heading = pdr.heading
        val distance = norm2(pos)

        // Bearing from our position to the car (at the origin) in the local XY frame.
        val bearingToCar = atan2(-pos.x, -pos.y)
        val relativeBearing = angleDiff(bearingToCar, heading)

        // Until a baseline exists, floor reads 0, so floorDelta is carFloor.
        val floor = if (floorTracker.hasBaseline) floorTracker.currentFloor else 0
        return NavigationSnapshot(
            position = pos,
            distanceToCar = distance,
            heading = heading,
            bearingToCar = bearingToCar,
            relativeBearing = relativeBearing,
            floor = floor,
            floorDelta = carFloor - floor,
            uncertainty = ekf.uncertainty,
            stepCount = pdr.stepCount,
        )
    }

    /**
     * Unlike start, this leaves the breadcrumb empty with no origin point and sets no pressure
     * baseline.
     */
    fun reset() {
        pdr.reset()
        floorTracker.reset()
        breadcrumb.clear()
        carFloor = 0
    }
}
