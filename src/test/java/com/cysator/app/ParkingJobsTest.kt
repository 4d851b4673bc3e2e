/*
 * Checks the parking actions on Home and the detail screen, starting each time from a fresh
 * MainActivity launch. These cover the saved spot and its floor, bay, note and photos, sign scans
 * against the free limit, reminders and meter timers through AlarmManager, voice memos, the share
 * and directions intents, and ending a spot into history. Results are read from the screen, from
 * Prefs, from files under filesDir, or from Robolectric's shadow services. Persistence is checked
 * with restart, which closes the scenario and launches a new one, so callers keep using the
 * returned scenario.
 */
package com.cysator.app

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cysator.app.data.Prefs
import java.io.File
import java.util.Calendar
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.util.DataSource

/** The parking jobs of Home and the detail screen, tapped from MainActivity's start (issue 4). */
@RunWith(RobolectricTestRunner::class)
class ParkingJobsTest {
    @get:Rule val compose = createEmptyComposeRule()


    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shown(text: String) = compose.onNodeWithText(text).assertExists()
    private fun absent(text: String) = compose.onNodeWithText(text).assertDoesNotExist()
    /**
     * Scrolls the single matching node into view before clicking, so detail-screen content below
     * the fold can be reached.
     */
    private fun tap(text: String) { compose.onNodeWithText(text).performScrollTo().performClick(); compose.waitForIdle() }
    private fun tap(id: Int) = tap(str(id))
    /**
     * Clicks a dialog button by its resource text without scrolling first.
     */
    private fun tapInDialog(id: Int) { compose.onNodeWithText(str(id)).performClick(); compose.waitForIdle() }
    /**
     * Closes s and returns the new scenario; the old one is finished, so callers reassign their
     * variable.
     */
    private fun restart(s: ActivityScenario<MainActivity>) = s.close().let { launchApp().also { compose.waitForIdle() } }
    /**
     * Read anew on each use from the AlarmManager shadow.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Passes when the two times differ by under 2 000 ms, allowing for the time between reading
     * now and the tap; the failure message shows both values.
     */
    private fun near(expected: Long, actual: Long) = assertTrue("$expected vs $actual", abs(expected - actual) < 2_000)

    /** Answers MainActivity's photo picker (the library: no camera here) with the test's image. */
    private fun pickImage(s: ActivityScenario<MainActivity>) {
        // A blank 40x30 PNG in cacheDir serves as the picked image.
        val file = File(app.cacheDir, "spot.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        s.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForIdle()
    }

    @Test fun saveSpot_floorFromBarometerDrop() {
        // Gives the app a barometer, a linear accelerometer and a gyroscope; only the barometer
        // gets readings, pushed by hand.
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        val baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        sm.addSensor(baro)
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION))
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        var s = launchApp()
        // Sends one pressure reading in hPa to every registered listener.
        val press = { hpa: Float -> sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro).setValues(floatArrayOf(hpa)).build()) }
        press(1013.0f) // building entry
        Thread.sleep(2_100) // the barometer filter's 2 s window runs on the wall clock
        press(1012.2f) // the spot, about 7 m higher
        tap(R.string.save_parking)
        shown(str(R.string.status_parked))
        // A 0.8 hPa drop, from 1013.0 to 1012.2, is expected to read as floor L2, with no trust
        // hint shown.
        shown("L2")
        shown(str(R.string.parked_for, str(R.string.time_just_now)))
        absent(str(R.string.floor_trust_hint))
        // The floor survives a relaunch, so it is stored and not only held on screen.
        s = restart(s)
        shown("L2")
        s.close()
    }

    @Test fun editSpot_floorBayNote() {
        var s = launchApp()
        tap(R.string.save_parking)
        // No barometer: the floor is unknown, the hint explains how it is found.
        tap(R.string.floor_how)
        shown(str(R.string.floor_how_title))
        tapInDialog(R.string.done)
        absent(str(R.string.floor_how_title))
        // Tapping G sets the floor by hand, after which floor_trust_hint is not shown.
        tap("G")
        absent(str(R.string.floor_trust_hint))
        // Thirteen minus presses from G end at B12, so the floor stops there; two plus presses
        // then give B10.
        repeat(13) { compose.onNodeWithContentDescription("minus").performClick() }
        shown("B12")
        repeat(2) { compose.onNodeWithContentDescription("plus").performClick() }
        shown("B10")
        // The first text field is the bay and the second is the note.
        val bay = compose.onAllNodes(hasSetTextAction())[0]
        bay.performTextInput("c7")
        bay.performImeAction()
        val stored = { Prefs.currentParking(app, s.vm.activeVehicle!!.id)!! }
        // The IME action commits the field, and the lowercase c7 is stored as C7.
        assertEquals("C7", stored().bay)
        val note = compose.onAllNodes(hasSetTextAction())[1]
        note.performTextInput("near the lift")
        note.performImeAction()
        assertEquals("near the lift", stored().note)
        s = restart(s)
        shown("B10")
        // After the relaunch, the floor B10 and the bay C7 are read back from storage.
        compose.onNode(hasSetTextAction() and hasText("C7")).assertExists()
        s.close()
    }

    @Test fun spotPhoto_attachedSavedShownAndKept() {
        var s = launchApp()
        tap(R.string.save_parking)
        tap(R.string.add_spot_photo)
        pickImage(s)
        // The picked image is stored as photos/parking-<spot id>.jpg under filesDir.
        assertTrue(File(app.filesDir, "photos/parking-${s.vm.currentSpotId}.jpg").exists())
        // Tapping the thumbnail opens a full photo view, which close dismisses.
        compose.onNodeWithContentDescription(str(R.string.spot_photo)).performClick()
        compose.onNodeWithContentDescription(str(R.string.photo)).assertExists()
        tapInDialog(R.string.close)
        compose.onNodeWithContentDescription(str(R.string.photo)).assertDoesNotExist()
        s = restart(s)
        // After the relaunch the thumbnail can appear late, so the test waits up to 5 s for it.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithContentDescription(str(R.string.spot_photo)).fetchSemanticsNodes().isNotEmpty()
        }
        s.close()
    }

    @Test fun spotPhoto_fromTheCameraAfterATurn() {
        // With a camera present, add_spot_photo offers a choice dialog instead of going straight
        // to the library.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val s = launchApp()
        tap(R.string.save_parking)
        tap(R.string.add_spot_photo)
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0) // take a photo
        lateinit var request: ShadowActivity.IntentForResult
        s.onActivity { request = shadowOf(it).nextStartedActivityForResult }
        // The camera request carries an output Uri; the test writes a JPEG there, as the camera
        // would.
        val out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(out)!!.use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The phone turns while the camera is open.
        s.recreate(); compose.waitForIdle()
        // The result arrives after recreate with an empty Intent, so the app has to recall the
        // output Uri across the recreate to store the photo.
        s.onActivity { shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent()) }
        compose.waitForIdle()
        assertTrue(File(app.filesDir, "photos/parking-${s.vm.currentSpotId}.jpg").exists())
        s.close()
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured for real
    @Test fun scanSign_freeScansThenPaywall() {
        val s = launchApp()
        tap(R.string.save_parking)
        // A free user starts with FREE_SCAN_LIMIT scans shown as left.
        shown(str(R.string.free_scans_left, Prefs.FREE_SCAN_LIMIT))
        // Each scan picks an image and lowers the count by one; for example, with a limit of 3 the
        // counts read 2, 1 and then 0.
        for (left in Prefs.FREE_SCAN_LIMIT - 1 downTo 0) {
            tap(R.string.scan_sign)
            pickImage(s)
            shown(str(R.string.free_scans_left, left))
        }
        shown(str(R.string.ocr_none)) // the reader's host is absent here
        // Beside the thumbnail each pill still reads on one line.
        assertEquals(1, compose.lineCount(str(R.string.scan_sign)))
        // With no scans left, scan_sign opens the paywall.
        tap(R.string.scan_sign)
        shown(str(R.string.premium_title))
        s.close()
    }

    @Test fun reminder_chipsAndCustomTime_alarmAndNotification() {
        var s = launchApp()
        tap(R.string.save_parking)
        tap(R.string.details)
        // Each chip sets a reminder min minutes ahead, e.g. 1h gives now + 3 600 000 ms; cancel
        // removes it before the next chip is tried.
        for ((chip, min) in listOf("30m" to 30, "1h" to 60, "2h" to 120)) {
            val now = System.currentTimeMillis()
            tap(chip)
            near(now + min * 60_000L, alarms.scheduledAlarms.single().triggerAtTime)
            tap(R.string.cancel)
            assertTrue(alarms.scheduledAlarms.isEmpty())
        }
        // Three hours ahead with the seconds zeroed, because the picker sets only the hour and
        // minute.
        val at = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 3); set(Calendar.SECOND, 0) }
        tap(R.string.reminder_custom)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.waitForIdle()
        // The alarm matches the picked time to within 2 s.
        near(at.timeInMillis, alarms.scheduledAlarms.single().triggerAtTime)
        s = restart(s)
        tap(R.string.details)
        shown(str(R.string.cancel)) // the reminder is still set
        // Fires the alarm's PendingIntent and runs the main looper so that its receiver posts the
        // notification.
        alarms.scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The body is notif_reminder_body formatted with the active vehicle's display name and
        // "G".
        val body = str(R.string.notif_reminder_body, s.vm.activeVehicle!!.displayName, "G")
        assertEquals(body, n.extras.getString(Notification.EXTRA_TEXT))
        s.close()
    }

    @Test fun meterTimerAndCost() {
        var s = launchApp()
        tap(R.string.save_parking)
        tap(R.string.details)
        val now = System.currentTimeMillis()
        // The 30-minute meter chip.
        tap(str(R.string.time_in_min, 30))
        near(now + 20 * 60_000L, alarms.scheduledAlarms.single().triggerAtTime) // expiry − 10 min
        // On the details screen, the second text field is the cost.
        val cost = compose.onAllNodes(hasSetTextAction())[1]
        cost.performTextInput("12.50")
        // Its keyboard has a decimal point.
        s.onActivity { a ->
            val info = EditorInfo().also { a.window.decorView.findFocus().onCreateInputConnection(it) }
            assertTrue(info.inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL != 0)
        }
        // The text 12.50 is parsed as the number 12.5.
        assertEquals(12.5, s.vm.cost!!, 0.0)
        s = restart(s)
        tap(R.string.details)
        // After the relaunch, the expiry text is rebuilt from the stored timerExpiresAt.
        shown(str(R.string.timer_expires_in, s.vm.relativeTime(s.vm.timerExpiresAt!!)))
        // After the reload the cost field shows 12.5; clearing it sets the cost back to null.
        compose.onNode(hasSetTextAction() and hasText("12.5")).performTextClearance()
        assertNull(s.vm.cost)
        // Clearing the timer also cancels its alarm and brings back set_timer.
        tap(R.string.clear_timer)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        shown(str(R.string.set_timer))
        s.close()
    }

    @Test fun voiceMemo_recordPlayDelete() {
        var s = launchApp()
        tap(R.string.save_parking)
        tap(R.string.details)
        tap(R.string.memo_record)
        shown(str(R.string.memo_recording))
        tap(R.string.stop)
        // voiceFileName is a name relative to filesDir.
        val file = File(app.filesDir, s.vm.voiceFileName!!)
        file.writeBytes(ByteArray(16)) // Robolectric's recorder writes no audio
        // Registers the file with a 5 000 ms duration so the shadow player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(5_000, 0))
        s = restart(s)
        tap(R.string.details)
        tap(R.string.memo_play)
        shown(str(R.string.memo_playing))
        tap(R.string.memo_delete)
        // memo_delete removes the file from disk, and the record button returns.
        assertFalse(file.exists())
        shown(str(R.string.memo_record))
        s.close()
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "vi-w360dp-h780dp") // a narrow phone, in the longer language
    @Test fun shareAndDirections_startIntents() {
        // The demo extra opens the app already parked, with no save tap needed.
        val s = launchApp(Intent(app, MainActivity::class.java).putExtra("demo", "parked"))
        compose.waitForIdle()
        // In Vietnamese on a 360dp-wide screen, each of these action labels must still fit on one
        // line.
        for (id in listOf(R.string.qa_directions, R.string.qa_share, R.string.details)) assertEquals(1, compose.lineCount(str(id)))
        val started = shadowOf(app as Application)
        // Drains the activities started during launch, so the next read returns the share intent.
        while (started.nextStartedActivity != null) Unit
        tap(R.string.qa_share)
        // Share opens a chooser whose EXTRA_INTENT holds the ACTION_SEND carrying
        // parkingShareText.
        val send = started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(s.vm.parkingShareText, send.getStringExtra(Intent.EXTRA_TEXT))
        tap(R.string.qa_directions)
        val walk = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, walk.action)
        // Directions open an ACTION_VIEW whose Uri text contains 10.7769,106.7009.
        assertTrue(walk.dataString!!.contains("10.7769,106.7009"))
        tap(R.string.details)
        for (chip in listOf(str(R.string.time_in_min, 30), str(R.string.time_in_hour, 1), str(R.string.time_in_hour, 2))) assertEquals(1, compose.lineCount(chip))
        // The walk directions on the details page start a matching intent.
        tap(R.string.directions_walk)
        assertTrue(started.nextStartedActivity.dataString!!.contains("10.7769,106.7009"))
        s.close()
    }

    @Test fun foundIt_andClearParking_moveSpotToHistory() {
        var s = launchApp()
        tap(R.string.save_parking)
        // i_found_it asks first; cancel leaves the spot parked.
        tap(R.string.i_found_it)
        tapInDialog(R.string.cancel)
        shown(str(R.string.status_parked))
        tap(R.string.i_found_it)
        // Confirming clears the spot and shows the spot_cleared toast.
        tapInDialog(R.string.found_confirm)
        assertEquals(str(R.string.spot_cleared), ShadowToast.getTextOfLatestToast())
        s = restart(s)
        shown(str(R.string.status_not_parked))
        // After the relaunch the spot is gone from Home and is now the only history record.
        assertEquals(1, s.vm.history.size)
        tap(R.string.save_parking)
        tap(R.string.details)
        // clear_parking also moves the new spot into history, which makes two records.
        tap(R.string.clear_parking)
        shown(str(R.string.status_not_parked))
        assertEquals(2, s.vm.history.size)
        s.close()
    }
}
