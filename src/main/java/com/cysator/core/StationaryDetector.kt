package com.cysator.core

/**
 * Windowed stillness gate.
 *
 * Stationary only when the trailing window is full, gyro is low-rotation (on the *current*
 * sample), and the accelerometer-magnitude variance over the window is at/below threshold.
 */
class StationaryDetector(private val config: StationaryConfig = StationaryConfig()) {

    private val accelMag = RingBuffer(config.windowSize)
    private var gyroOk: Boolean = false

    fun onSample(sample: ImuSample): Boolean {
        accelMag.push(norm3(sample.accel))
        // Only the latest sample counts for rotation; one fast sample clears stillness even if the
        // accel window is quiet.
        gyroOk = norm3(sample.gyro) <= config.gyroMagnitudeThreshold
        return isStationary()
    }

    /**
     * Nothing is stillness until windowSize samples arrive after construction or reset. The &&
     * short-circuits, so variance is skipped until the window is full.
     */
    fun isStationary(): Boolean =
        accelMag.isFull &&
            gyroOk &&
            accelMag.variance() <= config.accelVarianceThreshold

    fun reset() {
        accelMag.clear()
        gyroOk = false
    }
}
