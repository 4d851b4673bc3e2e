package com.cysator.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.cysator.app.data.Prefs
import com.cysator.app.ui.ParkViewModel.Phase
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

/** Finding the vehicle and the AR view, tapped from MainActivity's start (issue 5). */
@RunWith(RobolectricTestRunner::class)
class FindCarTest {
    @get:Rule val compose = createEmptyComposeRule()


    private val sm get() = shadowOf(app.getSystemService(SensorManager::class.java))
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun floors(id: Int, n: Int, to: String) = app.resources.getQuantityString(id, n, n, to)
    private fun shown(text: String) = compose.onNodeWithText(text, substring = true).assertExists()
    private fun gone(text: String) = compose.onNodeWithText(text, substring = true).assertDoesNotExist()
    private fun tap(id: Int) { compose.onNodeWithText(str(id)).performScrollTo().performClick(); compose.waitForIdle() }
    private fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); compose.waitForIdle() }
    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { sm.addSensor(it) }
    private fun send(s: Sensor, vararg v: Float) = sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).build(), s)
    private fun launch(demo: String? = null) =
        launchApp(Intent(app, MainActivity::class.java).apply { demo?.let { putExtra("demo", it) } }).also { compose.waitForIdle() }

    /** Idles in 250 ms ticks until the phase is ARRIVED; returns the milliseconds it took. */
    private fun walkToArrival(s: ActivityScenario<MainActivity>): Long {
        var ms = 0L
        while (s.vm.phase != Phase.ARRIVED && ms < 30_000) { idle(250); ms += 250 }
        return ms
    }

    @Test fun demoGuidance_walksToArrivalAndArchivesOnce() {
        launch("navigating").use { s ->
            val vm = s.vm
            assertEquals(Phase.NAVIGATING, vm.phase)
            shown(str(R.string.walk_to))
            shown(str(R.string.to_your, str(R.string.noun_car)))
            shown(str(R.string.meters_to, "124 m"))
            shown(floors(R.plurals.go_down, 2, "B2"))
            idle(1_000)
            val early = vm.pathPoints.size
            val ms = walkToArrival(s)
            assertTrue("arrived after $ms ms", ms <= 15_000)
            assertTrue(vm.distanceM <= 2.0 && vm.pathPoints.size > early && early > 0)
            assertEquals(vm.carFloor, vm.currentFloor)
            shown(str(R.string.arrived))
            shown(str(R.string.same_floor, "B2"))
            idle(2_000)
            assertEquals(listOf(vm.currentSpotId), Prefs.history(app).map { it.id })
        }
    }

    /** SensorHub stamps readings with System.currentTimeMillis: instrumenting its package puts them on Robolectric's clock. */
    @Config(instrumentedPackages = ["com.cysator.sensing"])
    @Test fun liveSession_sensorWalkMovesDistancePathAndFloor() {
        val accel = sensor(Sensor.TYPE_LINEAR_ACCELERATION)
        sensor(Sensor.TYPE_GYROSCOPE)
        sensor(Sensor.TYPE_ROTATION_VECTOR)
        val baro = sensor(Sensor.TYPE_PRESSURE)
        launch().use { s ->
            val vm = s.vm
            repeat(3) { send(baro, 1013.0f); idle(1_000) }
            tap(R.string.save_parking)
            assertTrue(vm.isLive && vm.live.isSessionActive)
            tap(R.string.find_it)
            assertEquals(Phase.NAVIGATING, vm.phase)
            gone(str(R.string.no_gps_hint))
            shown(str(R.string.same_floor, "G"))
            // 8 s of walking at two steps a second, sampled at 25 Hz; the screen catches up every half second.
            for (i in 0 until 200) {
                send(accel, 0f, 0f, 2f + 2f * sin(2 * PI * 2 * i * 0.04).toFloat())
                ShadowSystemClock.advanceBy(Duration.ofMillis(40))
                if (i % 12 == 11) idle(0)
            }
            idle(0)
            val snap = vm.live.snapshot.value!!
            assertTrue("steps ${snap.stepCount}", snap.stepCount >= 10)
            assertTrue("distance ${snap.distanceToCar}", snap.distanceToCar > 5)
            assertEquals(snap.distanceToCar, vm.distanceM, 1e-9)
            assertTrue("path ${vm.pathPoints.size}", vm.pathPoints.size >= 10)
            // One floor up (about 3.3 m): the car is now a floor below.
            repeat(14) { send(baro, 1012.6f); idle(1_000) }
            shown(floors(R.plurals.go_down, 1, "G"))
        }
    }

    @Test fun noPositioningSource_showsNoGpsHint() {
        launch().use { s ->
            tap(R.string.save_parking)
            tap(R.string.find_it)
            assertTrue(s.vm.liveGuidanceUnavailable)
            idle(2_000)
            shown(str(R.string.no_gps_hint))
        }
    }

    @Test fun arView_stop_back_foundIt() {
        launch("navigating").use { s ->
            val vm = s.vm
            tap(R.string.ar_view)
            shown(str(R.string.ar_hud_only))
            compose.onNodeWithContentDescription(str(R.string.close)).performClick(); compose.waitForIdle()
            gone(str(R.string.ar_hud_only))
            shown(str(R.string.walk_to))
            tap(R.string.stop)
            assertEquals(Phase.PARKED, vm.phase)
            tap(R.string.find_it)
            assertEquals(Phase.NAVIGATING, vm.phase)
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            assertEquals(Phase.PARKED, vm.phase)
            tap(R.string.find_it)
            walkToArrival(s)
            tap(R.string.found_it)
            assertEquals(Phase.IDLE, vm.phase)
            assertNull(Prefs.currentParking(app, vm.activeVehicle!!.id))
            shown(str(R.string.save_parking))
        }
    }

    @Test fun compassHints_unavailableAndCalibrate() {
        // A spot saved with a coordinate, found again later with location granted: return navigation, no compass.
        launch("parked").close()
        shadowOf(app as Application).grantPermissions(ACCESS_FINE_LOCATION)
        launch().use { s ->
            tap(R.string.find_it)
            assertTrue(s.vm.live.returnNavigationActive)
            shown(str(R.string.compass_unavailable))
            gone(str(R.string.compass_calibrate))
        }
        // The same walk on a phone with motion sensors and a rotation vector that reports low accuracy.
        sensor(Sensor.TYPE_LINEAR_ACCELERATION)
        sensor(Sensor.TYPE_GYROSCOPE)
        val rot = sensor(Sensor.TYPE_ROTATION_VECTOR)
        launch().use {
            tap(R.string.find_it)
            gone(str(R.string.compass_calibrate))
            sm.listeners.distinct().filter { sm.hasListener(it, rot) }
                .forEach { it.onAccuracyChanged(rot, SensorManager.SENSOR_STATUS_ACCURACY_LOW) }
            idle(500)
            shown(str(R.string.compass_calibrate))
            gone(str(R.string.compass_unavailable))
        }
    }
}
