/*
 * Checks that Prefs keeps vehicles, each vehicle's current parking and the parking history in the
 * Robolectric application Context. Each test writes through Prefs and asserts that reading back
 * gives equal objects, so every field must survive storage unchanged.
 */
package com.cysator.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    /**
     * full sets every field, including a negative floor and fractional doubles, so a round trip
     * that drops or rounds any of them fails equality.
     */
    private val full = ParkingRecord(
        vehicleId = "a", vehicleName = "Civic", categoryRaw = "MOTORBIKE", savedAt = 1_000L, carFloor = -2,
        bay = "E9", note = "lift", distanceM = 86.5, photoFileName = "p.jpg", voiceFileName = "m.m4a",
        latitude = 10.7769, longitude = 106.7009, address = "12 Main St", reminderAt = 2_000L,
        timerExpiresAt = 3_000L, cost = 12.5, parkPressureHpa = 1009.2, entryPressureHpa = 1010.1,
    )
    /**
     * bare leaves all other fields at their defaults, so unset values must read back as they were.
     */
    private val bare = ParkingRecord(carFloor = 0, note = "", distanceM = 0.0)

    @Test fun vehiclesRoundTrip() {
        val vs = listOf(
            Vehicle(category = VehicleCategory.BICYCLE, nickname = "Blue", brand = "Giant", model = "Escape",
                plate = "59P1", colorHex = "#0A84FF", photoFileName = "vehicle-1.jpg"),
            Vehicle(),
        )
        Prefs.saveVehicles(c, vs)
        assertEquals(vs, Prefs.loadVehicles(c))
    }

    @Test fun currentParkingIsKeptPerVehicle() {
        Prefs.saveCurrentParking(c, full, "a")
        Prefs.saveCurrentParking(c, bare, "b")
        assertEquals(full, Prefs.currentParking(c, "a"))
        assertEquals(bare, Prefs.currentParking(c, "b"))
        // Clearing "a" must leave the record for "b" in place, so each vehicle's parking is stored
        // apart.
        Prefs.clearCurrentParking(c, "a")
        assertNull(Prefs.currentParking(c, "a"))
        assertEquals(bare, Prefs.currentParking(c, "b"))
    }

    @Test fun historyIsNewestFirstWithoutDuplicates() {
        Prefs.pushHistory(c, full)
        Prefs.pushHistory(c, bare)
        val edited = full.copy(note = "edited")
        // edited differs from full only in its note, yet the expected list has edited first and no
        // full. Pushing it must therefore drop the earlier entry instead of adding a third.
        Prefs.pushHistory(c, edited)
        assertEquals(listOf(edited, bare), Prefs.history(c))
    }
}
