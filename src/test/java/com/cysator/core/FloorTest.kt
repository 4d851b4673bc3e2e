package com.cysator.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.pow

class FloorTest {
    /** Pressure (hPa) at [altitudeM] above a 1013.25 hPa reference (inverse of altitudeFromPressure). */
    private fun hpaAt(altitudeM: Double) = 1013.25 * (1.0 - altitudeM / 44_330.0).pow(1.0 / 0.190295)

    @Test
    fun barometerTrackerNeedsHysteresisToChangeFloor() {
        val tracker = BarometerFloorTracker()
        tracker.setBaseline(hpaAt(0.0))
        var t = 0.0
        fun hold(altitudeM: Double): FloorUpdate? {
            var last: FloorUpdate? = null
            repeat(11) { last = tracker.onPressure(PressureSample(t, hpaAt(altitudeM))); t += 1000.0 }
            return last
        }
        assertEquals(0, hold(1.8)?.floor) // past half a floor (1.5 m) but inside the 1.95 m band
        assertEquals(1, hold(2.2)?.floor)
        assertEquals(1, hold(1.2)?.floor) // coming down needs 3 - 1.95 = 1.05 m or less
        assertEquals(0, hold(0.9)?.floor)
        assertEquals(-2, hold(-6.5)?.floor)
        // A baseline taken on another floor stays that floor while the pressure holds.
        tracker.setBaseline(hpaAt(0.0), floor = 2)
        assertEquals(2, hold(0.0)?.floor)
    }

    @Test
    fun estimateFloorAndSpanFromPressure() {
        // 7 m up at 288.15 K and 3.5 m floors: floor 2, with no margin doubt.
        assertEquals(2 to false, FloorEstimator.estimateFloor(hpaAt(7.0), hpaAt(0.0), 3.5, 288.15))
        assertEquals(-2, FloorEstimator.estimateFloor(hpaAt(-7.0), hpaAt(0.0), 3.5, 288.15).first)
        assertTrue(FloorEstimator.estimateFloor(hpaAt(5.3), hpaAt(0.0), 3.5, 288.15).second) // 1.51 floors
        assertEquals(FloorEstimator.FloorSpan(3, 2, 4, 1), FloorEstimator.floorsFromAnchor(hpaAt(0.0), hpaAt(10.0)))
        assertEquals(-1, FloorEstimator.floorsFromAnchor(hpaAt(0.0), hpaAt(-10.0)).direction)
        assertEquals(0, FloorEstimator.floorsFromAnchor(hpaAt(0.0), hpaAt(2.0)).floors)
    }

    @Test
    fun parseFloorTokenReadsSigns() {
        assertEquals(-2, FloorEstimator.parseFloorToken(listOf("Exit", "Tầng hầm 2")))
        assertEquals(3, FloorEstimator.parseFloorToken(listOf("LEVEL 3 bay 12")))
        assertEquals(-1, FloorEstimator.parseFloorToken(listOf("zone b1")))
        assertEquals(0, FloorEstimator.parseFloorToken(listOf("Ground floor")))
        assertEquals(4, FloorEstimator.parseFloorToken(listOf("P2", "4F"))) // a P-number is only a fallback
        assertEquals(5, FloorEstimator.parseFloorToken(listOf("P5 exit")))
        assertNull(FloorEstimator.parseFloorToken(listOf("Exit only")))
    }

    @Test
    fun rememberReplacesNearbyAndRecallFindsNearest() {
        var mem = FloorEstimator.rememberFloor(emptyList(), 10.0, 106.0, -2, 3.2)
        mem = FloorEstimator.rememberFloor(mem, 10.01, 106.0, 4) // ~1.1 km away: kept apart
        mem = FloorEstimator.rememberFloor(mem, 10.0002, 106.0, -3) // ~22 m: replaces, inherits height
        assertEquals(2, mem.size)
        assertEquals(-3, FloorEstimator.recallFloor(mem, 10.0, 106.0))
        assertEquals(3.2, FloorEstimator.recallFloorHeight(mem, 10.0, 106.0)!!, 1e-9)
        assertEquals(4, FloorEstimator.recallFloor(mem, 10.0101, 106.0))
        assertNull(FloorEstimator.recallFloor(mem, 10.005, 106.0))
        assertFalse(FloorEstimator.rememberFloor(mem, 0.0, 0.0, 1, cap = 2).any { it.floor == 4 })
    }
}
