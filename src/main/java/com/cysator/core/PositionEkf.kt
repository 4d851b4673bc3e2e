/*
 * Tracks a 2D position with its covariance. predictStep dead-reckons one stride along a
 * clockwise-from-north heading and grows the covariance. updatePosition fuses a measured position
 * through the Kalman gain. The isotropic and zero-velocity variants both build a scalar
 * measurement covariance and go through updatePosition.
 */
package com.cysator.core

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.cos
import kotlin.math.sqrt

/** 2D position-only EKF over (x, y). */
class PositionEkf(
    initial: Vec2 = Vec2.ZERO,
    initialVariance: Double = 1.0,
) {
    private var x = initial.x
    private var y = initial.y
    private var p: Mat2 = Mat2.scalar(initialVariance)

    val state: Vec2 get() = Vec2(x, y)
    val covariance: Mat2 get() = p
    val uncertainty: Double get() = sqrt(p.a + p.d)

    fun predictStep(stride: Double, heading: Double, noise: StepProcessNoise = StepProcessNoise()) {
        x += sin(heading) * stride
        y += cos(heading) * stride
        val alongVar = noise.strideStd * noise.strideStd
        // Cross-track variance grows with stride: a 0.1 rad heading std over a 0.7 stride gives
        // 0.07 squared.
        val crossVar = (noise.headingStd * stride).pow(2)
        val rot = Mat2.rotation(heading)
        val qLocal = Mat2(crossVar, 0.0, 0.0, alongVar)
        // The noise is built in the step frame and rotated into x/y.
        val q = rot * qLocal * rot.transposed
        p += q
    }

    fun updatePosition(z: Vec2, r: Mat2) {
        val innov0 = z.x - x
        val innov1 = z.y - y
        val s = p + r
        val k = p * s.inverse
        val (c0, c1) = k.mulVec(innov0, innov1)
        x += c0; y += c1
        p = (Mat2.IDENTITY - k) * p
    }

    fun updatePositionIsotropic(z: Vec2, accuracyM: Double) {
        // The 1e-4 floor keeps a zero accuracy from giving zero measurement variance.
        val v = max(1e-4, accuracyM * accuracyM)
        updatePosition(z, Mat2.scalar(v))
    }

    fun zeroVelocityUpdate(strengthM: Double = 0.05) {
        // Measures the current estimate itself, so the position stays put while the covariance
        // shrinks; the 0.05 default gives a variance of 0.0025.
        updatePosition(Vec2(x, y), Mat2.scalar(strengthM * strengthM))
    }
}
