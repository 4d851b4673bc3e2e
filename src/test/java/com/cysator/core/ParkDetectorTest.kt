/*
 * Drives ParkDetector with timestamped car-link and motion-activity events, then checks the state
 * it moves to and the ParkDetectedEvent it returns. The link and motion helpers wrap the raw
 * events, so each test reads as a timeline in milliseconds. onTick lets time pass with no new
 * event, and that is how a pending wait ends. The tests cover a park confirmed after a wait, a
 * wait that ends in DRIVING, and a park confirmed at once by walking.
 */
package com.cysator.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParkDetectorTest {
    private val car = "AA:BB:CC:DD:EE:FF"

    private fun ParkDetector.link(t: Long, connected: Boolean, id: String = car) =
        onCarLink(CarLinkEvent(t, CarLinkKind.BLUETOOTH, connected, id))

    private fun ParkDetector.motion(t: Long, type: MotionActivityType) =
        onMotionActivity(MotionActivitySample(t, type, ActivityConfidence.HIGH))

    @Test
    fun carLinkDisconnectConfirmsAfterMaxWait() {
        val d = ParkDetector(ParkDetector.Config(registeredCarDeviceIds = setOf(car)))
        d.link(0, true, "11:22:33:44:55:66") // another device starts no trip
        assertEquals(ParkDetector.State.IDLE, d.state)
        // The registered id in lower case with spaces around it still starts the trip.
        // tripStartedAt later reports this 1_000.
        d.link(1_000, true, " aa:bb:cc:dd:ee:ff ")
        d.link(120_000, false)
        d.motion(130_000, MotionActivityType.AUTOMOTIVE) // a car-link arm survives driving samples
        assertEquals(ParkDetector.State.MAYBE_PARKED, d.state)
        // The disconnect came at 120_000, and confirmation comes at 720_000, 600_000 ms later. One
        // millisecond earlier the tick gives nothing.
        assertNull(d.onTick(719_999))
        val event = d.onTick(720_000)
        assertEquals(ParkDetectedEvent.Trigger.CAR_LINK_DISCONNECT, event?.trigger)
        assertEquals(1_000L, event?.tripStartedAt)
        assertEquals(ParkDetector.State.PARKED, d.state)
    }

    @Test
    fun motionArmFallsBackToDrivingAfterMaxWait() {
        val d = ParkDetector(ParkDetector.Config(confirmationDelayMs = 900_000))
        d.motion(0, MotionActivityType.AUTOMOTIVE)
        d.motion(300_000, MotionActivityType.STATIONARY)
        assertEquals(ParkDetector.State.MAYBE_PARKED, d.state)
        // This tick comes 600_000 ms after the stationary sample. It returns no event and sends
        // the detector back to DRIVING.
        assertNull(d.onTick(900_000))
        assertEquals(ParkDetector.State.DRIVING, d.state)
    }

    @Test
    fun walkingAfterDisconnectConfirmsAtOnce() {
        val d = ParkDetector(ParkDetector.Config(registeredCarDeviceIds = setOf(car)))
        d.link(0, true)
        // This disconnect comes only 30 s after connecting, so it is ignored. The one at 90_000
        // counts.
        d.link(30_000, false) // trip shorter than a minute: ignored
        assertEquals(ParkDetector.State.DRIVING, d.state)
        d.link(90_000, false)
        val event = d.motion(95_000, MotionActivityType.WALKING)
        assertEquals(ParkDetectedEvent.Trigger.MOTION_WALKING, event?.trigger)
        assertEquals(ParkDetector.State.PARKED, d.state)
        // Driving off again starts a new trip: a walk 10 s later is no park, and the next one
        // reports the new start.
        d.motion(200_000, MotionActivityType.AUTOMOTIVE)
        assertNull(d.motion(210_000, MotionActivityType.WALKING))
        assertEquals(200_000L, d.motion(260_000, MotionActivityType.WALKING)?.tripStartedAt)
    }
}
