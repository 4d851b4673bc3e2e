package com.cysator.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class MotionTest {
    @Test
    fun syntheticWalkGivesStepsAndDistance() {
        val tracker = IndoorTracker()
        tracker.start()
        // 10 s at 50 Hz of a 2 Hz step pattern (acceleration magnitude 0..3 m/s²), facing east.
        var snap = tracker.snapshot()
        for (i in 0 until 500) {
            val a = 1.5 + 1.5 * sin(2 * PI * 2.0 * i * 0.02)
            snap = tracker.onMotion(Vec3(0.0, 0.0, a), Vec3(0.0, 0.0, 0.0), PI / 2, i * 20.0)
        }
        assertTrue("steps ${snap.stepCount}", snap.stepCount in 18..20)
        assertEquals(snap.stepCount * weinbergStride(3.0, 0.0), snap.distanceToCar, 0.2)
        assertEquals(snap.distanceToCar, snap.position.x, 1e-6)
        assertEquals(-PI / 2, snap.bearingToCar, 1e-6) // the car lies west
        // A 3 s pause, then 5 s more of walking: the steps are counted again.
        val walked = snap.stepCount
        for (i in 500 until 900) {
            val a = if (i < 650) 1.5 else 1.5 + 1.5 * sin(2 * PI * 2.0 * i * 0.02)
            snap = tracker.onMotion(Vec3(0.0, 0.0, a), Vec3(0.0, 0.0, 0.0), PI / 2, i * 20.0)
        }
        assertTrue("steps ${snap.stepCount - walked}", snap.stepCount - walked in 8..10)
        // A new session starts again at the car.
        tracker.start()
        assertEquals(0.0, tracker.snapshot().distanceToCar, 1e-9)
    }

    @Test
    fun gyroTurnFollowsCompassDirection() {
        // No compass: a clockwise turn seen from above (gyro z negative) raises the heading.
        val pdr = Pdr()
        for (i in 0..50) pdr.onImu(ImuSample(i * 20.0, Vec3(0.0, 0.0, 0.0), Vec3(0.0, 0.0, -0.5)))
        assertEquals(0.5, pdr.heading, 1e-6)
    }

    @Test
    fun positionUpdatePullsTowardFix() {
        val ekf = PositionEkf(Vec2.ZERO, 1.0)
        val before = ekf.uncertainty
        ekf.updatePositionIsotropic(Vec2(10.0, -4.0), 1.0)
        assertEquals(5.0, ekf.state.x, 1e-9)
        assertEquals(-2.0, ekf.state.y, 1e-9)
        assertTrue(ekf.uncertainty < before)
        ekf.updatePositionIsotropic(Vec2(10.0, -4.0), 0.01) // a sharp fix almost replaces the state
        assertEquals(10.0, ekf.state.x, 0.01)
    }
}
