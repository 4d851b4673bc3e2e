package com.cysator.core

/**
 * Complementary filter for absolute heading theta (radians).
 *
 * predict: theta += gyroRateZ * dt   (high-frequency integration, drifts)
 * correct: theta  = a*thetaGyro + (1-a)*thetaCompass   (slow absolute anchor)
 *
 * Heading is the world-frame yaw about gravity. The caller must supply the
 * yaw rate in radians/s with matching sign conventions.
 */
class HeadingFilter(private val alpha: Double = 0.98) {
    private var theta = 0.0
    private var initialized = false

    var heading: Double
        get() = theta
        set(value) {
            theta = wrapPi(value)
            initialized = true
        }

    /**
     * Fuse one (gyro, optional compass) observation.
     * @param yawRate gyro-z angular rate in rad/s
     * @param dt seconds since the last update
     * @param compass absolute magnetic heading in radians, or null
     * @return fused heading in radians, wrapped to (-pi, pi]
     */
    fun update(yawRate: Double, dt: Double, compass: Double? = null): Double {
        // The first call does no gyro integration. A compass sample seeds theta exactly.
        if (!initialized) {
            if (compass != null) {
                heading = compass
            } else {
                initialized = true // anchor to zero until a compass sample arrives
            }
            return theta
        }

        val thetaGyro = wrapPi(theta + yawRate * dt)
        theta = if (compass != null) {
            // angleDiff keeps the correction short across ±pi. With theta 3.1 and compass -3.1 the
            // diff is about +0.083, so it nudges by about 0.0017 toward pi.
            wrapPi(thetaGyro + (1.0 - alpha) * angleDiff(compass, thetaGyro))
        } else {
            thetaGyro
        }
        return theta
    }

    /**
     * Clearing initialized lets the next compass sample set the heading directly.
     */
    fun reset() {
        theta = 0.0
        initialized = false
    }
}
