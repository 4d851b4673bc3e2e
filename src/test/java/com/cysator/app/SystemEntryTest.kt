/*
 * Starts the app's system entry points as Android would: by broadcasting intents, building the
 * foreground service, placing widgets and launching the activity. Results are then read from
 * Prefs, notifications, alarms, widget views and a shadow that records watch data. Robolectric's
 * main looper carries each broadcast and timed step, so helpers idle it after every send. idleFor
 * moves the same clock the detection code reads.
 */
package com.cysator.app

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.cysator.app.data.ParkingRecord
import com.cysator.app.data.Prefs
import com.cysator.app.data.Vehicle
import com.cysator.app.sensing.ParkWidgetProvider
import com.cysator.app.sensing.ReminderReceiver
import com.cysator.app.ui.ParkViewModel
import com.cysator.sensing.ActivityTransitionReceiver
import com.cysator.sensing.ParkForegroundService
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.PutDataRequest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The app's system entry points, started the way Android starts them from the manifest (issue 8).
 * The detection code is instrumented so its System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.cysator.sensing"])
class SystemEntryTest {
    @get:Rule val compose = createEmptyComposeRule()


    /**
     * Stored as the car's link and used as the device address in every broadcast, so the detector
     * recognises the car.
     */
    private val carId = "AA:BB:CC:DD:EE:FF"
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    /**
     * idleFor advances Robolectric's clock by the duration and runs what falls due; the zero
     * default runs only tasks already due.
     */
    private fun idle(d: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(d)
    /**
     * Broadcasts reach receivers through the main looper, so each send is idled to deliver it.
     */
    private fun send(intent: Intent) { app.sendBroadcast(intent); idle() }
    /**
     * A missing extra yields the string "null", so the assertion reports a mismatch instead of
     * throwing.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    /** A car in the garage, already parked on L3, linked to the car's Bluetooth id. */
    private fun parkedCar(): Vehicle {
        val car = Vehicle(nickname = "Civic")
        Prefs.saveVehicles(app, listOf(car)); Prefs.setActiveVehicleId(app, car.id)
        Prefs.saveCurrentParking(app, ParkingRecord(vehicleId = car.id, carFloor = 3, note = "", distanceM = 0.0), car.id)
        Prefs.setCarBluetoothId(app, carId)
        return car
    }

    /** The car's Bluetooth link: connects, a trip of a minute, then disconnects. */
    private fun drive() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(carId)
        send(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        idle(Duration.ofSeconds(61))
        send(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }

    /**
     * Instantiates the provider, inflates the layout and returns the new widget id.
     */
    private fun placeWidget(): Int =
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(ParkWidgetProvider::class.java, R.layout.widget_park)

    /**
     * Reads the widget's current views, so it sees the latest update for that id.
     */
    private fun widgetText(id: Int, view: Int) =
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById<TextView>(view).text.toString()

    @Test fun autoParkInTheBackground() {
        val car = parkedCar()
        val widget = placeWidget()
        val service = Robolectric.buildService(ParkForegroundService::class.java).create().startCommand(0, 1).get()
        // The start path must post the watching text as the service's foreground notification.
        assertEquals(app.getString(R.string.pt_notif_watching),
            shadowOf(service).lastForegroundNotification.text(Notification.EXTRA_TEXT))
        // Play services writes the transitions into the service's intent, so it is mutable.
        assertFalse(PendingIntent.getBroadcast(app, 0, Intent(app, ActivityTransitionReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE).isImmutable)

        drive()
        val walking = Intent(app, ActivityTransitionReceiver::class.java)
        // Packs one WALKING enter event under the extra key Play services uses, so the receiver
        // reads it as a real transition result.
        SafeParcelableSerializer.serializeToIntentExtra(
            ActivityTransitionResult(listOf(ActivityTransitionEvent(
                DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0L))),
            walking, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        send(walking)

        assertEquals(app.getString(R.string.pt_notif_saved), shadowOf(nm).getNotification(4201).text(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.notif_saved_title), shadowOf(nm).getNotification(42).text(Notification.EXTRA_TITLE))
        // The old floor 3 record moves to history and the new spot is floor 0, which the widget
        // shows as G.
        assertEquals(0, Prefs.currentParking(app, car.id)!!.carFloor)
        assertEquals(listOf(3), Prefs.history(app).map { it.carFloor })
        assertEquals("G", widgetText(widget, R.id.widget_floor))
    }

    @Test fun autoParkInTheApp() {
        val car = parkedCar()
        // Starts unparked so the in-app detector begins at IDLE.
        Prefs.clearCurrentParking(app, car.id)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Registered on the shadow SensorManager so the app finds both sensors at launch.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        launchApp().use { scenario ->
            val vm = scenario.vm
            assertEquals(ParkViewModel.Phase.IDLE, vm.phase)
            drive()
            // Eleven minutes on the shared clock after the disconnect lets the in-app flow save
            // the spot and post the saved notification.
            idle(Duration.ofMinutes(11))
            assertEquals(ParkViewModel.Phase.PARKED, vm.phase)
            assertEquals(car.id, Prefs.currentParking(app, car.id)!!.vehicleId)
            assertEquals(app.getString(R.string.notif_saved_title), shadowOf(nm).getNotification(42).text(Notification.EXTRA_TITLE))
        }
    }

    @Test fun reminderPostsFromTheIntentOrDefaults() {
        send(Intent(app, ReminderReceiver::class.java).putExtra("title", "Meter").putExtra("body", "Feed it").putExtra("notif_id", 5))
        // With no extras, the receiver uses the default title, body and notification id 7; the
        // first intent sets id 5.
        send(Intent(app, ReminderReceiver::class.java))
        assertEquals("Meter", shadowOf(nm).getNotification(5).text(Notification.EXTRA_TITLE))
        assertEquals("Feed it", shadowOf(nm).getNotification(5).text(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.notif_reminder_title), shadowOf(nm).getNotification(7).text(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notif_reminder_default_body), shadowOf(nm).getNotification(7).text(Notification.EXTRA_TEXT))
    }

    @Test fun bootReschedulesWhatIsStillAhead() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        val ahead = Vehicle(nickname = "Ahead")
        val past = Vehicle(nickname = "Past")
        Prefs.saveVehicles(app, listOf(ahead, past))
        // Ahead's timer ends in 1 h and its reminder in 2 h; Past's timer ends in 5 min and its
        // reminder was an hour ago.
        Prefs.saveCurrentParking(app, ParkingRecord(vehicleId = ahead.id, carFloor = 0, note = "", distanceM = 0.0,
            timerExpiresAt = now + hour, reminderAt = now + 2 * hour), ahead.id)
        Prefs.saveCurrentParking(app, ParkingRecord(vehicleId = past.id, carFloor = 0, note = "", distanceM = 0.0,
            timerExpiresAt = now + 5 * 60_000L, reminderAt = now - hour), past.id)
        Prefs.setRecurEnabled(app, true); Prefs.setRecurDays(app, "2,6"); Prefs.setRecurTime(app, 9, 30)

        send(Intent(Intent.ACTION_BOOT_COMPLETED))

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Weekday alarms carry a positive recur_day extra; the -1 default marks every other alarm.
        val days = alarms.mapNotNull { shadowOf(it.operation).savedIntent.getIntExtra("recur_day", -1).takeIf { d -> d > 0 } }
        assertEquals(setOf(2, 6), days.toSet())
        // Timer alarms fire 10 min before expiry: Ahead gives now + 60 - 10 = now + 50 min, plus
        // its reminder at now + 2 h. Past's slot, 5 - 10 = 5 min ago, and its reminder are both
        // behind, so neither is scheduled.
        assertEquals(setOf(now + hour - 10 * 60_000L, now + 2 * hour),
            alarms.filter { shadowOf(it.operation).savedIntent.getIntExtra("recur_day", -1) < 0 }.map { it.triggerAtTime }.toSet())
    }

    @Test fun widgetFollowsTheSpotAndOpensFind() {
        val car = parkedCar()
        Prefs.clearCurrentParking(app, car.id)
        val widget = placeWidget()
        launchApp().use { scenario ->
            val vm = scenario.vm
            // Floor -2 shows as B2; bay C4 and a zero distance fill the status as C4 and 0 m.
            scenario.onActivity { vm.saveParkingHere(floor = -2); vm.bay = "C4"; vm.commitParking() }
            idle()
            assertEquals("Civic", widgetText(widget, R.id.widget_name))
            assertEquals(app.getString(R.string.widget_parked) + " · C4 · 0 m", widgetText(widget, R.id.widget_status))
            assertEquals("B2", widgetText(widget, R.id.widget_floor))
            // Drops activities started so far, so the next one read is the widget click's.
            shadowOf(app as Application).clearNextStartedActivities()
            shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById<View>(R.id.widget_root).performClick()
            assertEquals("com.cysator.app.action.FIND", shadowOf(app as Application).nextStartedActivity.action)

            scenario.onActivity { vm.clearParking() }
            idle()
            // Clearing the spot pushes a new widget update with the not-parked status.
            assertEquals(app.getString(R.string.widget_not_parked), widgetText(widget, R.id.widget_status))
        }
    }

    /**
     * gms.wearable must be instrumented for the WatchRecorder shadow to replace its method.
     */
    @Test @Config(shadows = [WatchRecorder::class], instrumentedPackages = ["com.google.android.gms.wearable"])
    fun watchIsToldOfEachChangeAndFailsQuietly() {
        val car = parkedCar()
        Prefs.clearCurrentParking(app, car.id)
        // pushed lives in a companion object and persists across tests, so it is emptied first.
        WatchRecorder.pushed.clear()
        launchApp().use { scenario ->
            val vm = scenario.vm
            scenario.onActivity { vm.saveParkingHere(floor = -2) }
            scenario.onActivity { vm.clearParking() }
            idle(Duration.ofSeconds(5))
            // Two pushes in order: parked on B2, then unparked with the floor still B2; the phase
            // back at IDLE shows the send to no watch left the app flow intact.
            assertEquals(listOf(true to "B2", false to "B2"), WatchRecorder.pushed.map { it.getBoolean("parked") to it.getString("floor") })
            assertEquals(ParkViewModel.Phase.IDLE, vm.phase)
        }
    }
}

/** Records each data map sent to the watch, then sends it on as the app does (to no Play services here). */
@Implements(PutDataMapRequest::class)
class WatchRecorder {
    @RealObject private lateinit var real: PutDataMapRequest

    /**
     * Records the map as a Bundle before the request is built, then defers to the real method.
     */
    @Implementation fun asPutDataRequest(): PutDataRequest {
        pushed += real.dataMap.toBundle()
        // The @Direct reflector reaches the unshadowed method; calling real.asPutDataRequest()
        // here would re-enter this shadow.
        return reflector(Original::class.java, real).asPutDataRequest()
    }

    @ForType(PutDataMapRequest::class) interface Original { @Direct fun asPutDataRequest(): PutDataRequest }

    /**
     * Filled by every shadowed call in the process, across tests.
     */
    companion object { val pushed = mutableListOf<Bundle>() }
}
