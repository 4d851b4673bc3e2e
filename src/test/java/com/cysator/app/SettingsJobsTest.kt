package com.cysator.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.cysator.app.data.Prefs
import com.cysator.app.ui.ParkViewModel
import com.cysator.sensing.ParkForegroundService
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** Issue 7: settings, recurring reminder, language, data, legal, support, diagnostics and the paywall. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private val shadowApp get() = shadowOf(app as Application)

    private fun tap(text: String, scroll: Boolean = true) {
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    private fun openSettings(): ActivityScenario<MainActivity> = launchApp().also {
        compose.onNodeWithContentDescription(s(R.string.settings)).performClick()
        compose.waitForIdle()
    }

    /** The settings switches in screen order: background detection, then the weekly reminder. */
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i]

    /** A diagnostics row's value: the text right after its name. */
    private fun valueBeside(name: String, value: String) {
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(value, texts[texts.indexOf(name) + 1])
    }

    @Test fun carLinkIdReachesTheDetector() {
        openSettings()
        val id = "AA:BB:CC:DD:EE:01"
        compose.onNode(hasSetTextAction()).performTextInput(id)
        assertEquals(id, Prefs.carBluetoothId(app))
        // A fresh detection service takes the stored id: a disconnect from that car parks after the wait.
        Robolectric.buildService(ParkForegroundService::class.java).create().startCommand(0, 1)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, shadowBt(id)))
        ShadowLooper.idleMainLooper()
        ParkForegroundService.activeHub!!.tick(System.currentTimeMillis() + 11 * 60_000L)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any {
            it.extras.getCharSequence("android.text") == s(R.string.pt_notif_saved)
        })
    }

    private fun shadowBt(address: String) = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(address)

    @Test fun backgroundSwitchStartsAndStopsTheService() {
        openSettings()
        while (shadowApp.nextStartedService != null) Unit
        switch(0).performClick()
        compose.waitForIdle()
        assertFalse(Prefs.backgroundDetection(app))
        assertEquals("com.cysator.action.STOP", shadowApp.nextStartedService.action)
        switch(0).performClick()
        compose.waitForIdle()
        assertTrue(Prefs.backgroundDetection(app))
        val started = shadowApp.nextStartedService
        assertEquals(ParkForegroundService::class.java.name, started.component!!.className)
        assertEquals(null, started.action)
    }

    @Test fun recurringReminderArmsEachWeekdayAndRearms() {
        val scenario = openSettings()
        switch(1).performScrollTo().performClick()
        compose.waitForIdle()
        scenario.onActivity {
            assertEquals(POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        compose.onAllNodesWithText("M")[0].performClick()      // Monday (Calendar 2)
        compose.onAllNodesWithText("W")[0].performClick()      // Wednesday (Calendar 4)
        tap(s(R.string.time_label))
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.waitForIdle()
        assertEquals("2,4", Prefs.recurDays(app))
        assertEquals(7 to 30, Prefs.recurHour(app) to Prefs.recurMinute(app))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val now = System.currentTimeMillis()
        val days = am.scheduledAlarms.map { alarm ->
            val cal = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
            assertTrue(alarm.triggerAtMs > now && alarm.triggerAtMs <= now + 7 * 86_400_000L)
            assertEquals(7 to 30, cal.get(Calendar.HOUR_OF_DAY) to cal.get(Calendar.MINUTE))
            cal.get(Calendar.DAY_OF_WEEK)
        }
        assertEquals(listOf(2, 4), days.sorted())
        // Fired on its day, Monday's alarm comes back a week on.
        val monday = am.scheduledAlarms.first { Calendar.getInstance().apply { timeInMillis = it.triggerAtMs }.get(Calendar.DAY_OF_WEEK) == 2 }
        ShadowSystemClock.advanceBy(Duration.ofMillis(monday.triggerAtMs - now))
        am.fireAlarm(monday)
        ShadowLooper.idleMainLooper()
        assertTrue(am.scheduledAlarms.any { it.triggerAtMs == monday.triggerAtMs + 7 * 86_400_000L })
        switch(1).performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(am.scheduledAlarms.isEmpty())
    }

    @Test fun languageIsStoredAndRecreatesTheActivity() {
        val scenario = openSettings()
        fun pick(row: String, item: String) {
            tap(row)
            compose.onAllNodesWithText(item).onLast().performClick()
            compose.waitForIdle()
        }
        var before: MainActivity? = null
        scenario.onActivity { before = it }
        pick(s(R.string.language), "Tiếng Việt")
        assertEquals("vi", Prefs.appLanguage(app))
        scenario.onActivity { assertNotSame(before, it) }
        compose.onNodeWithText("Cài đặt").assertExists()
        pick("Ngôn ngữ", "English")
        assertEquals("en", Prefs.appLanguage(app))
        compose.onNodeWithText("Settings").assertExists()
        pick(s(R.string.language), s(R.string.lang_system))
        assertEquals("", Prefs.appLanguage(app))
    }

    @Test fun dataExportClearAndDeleteAll() {
        Prefs.setPremium(app, true)
        val scenario = openSettings()
        scenario.vm.seedDemoHistory()
        while (shadowApp.nextStartedActivity != null) Unit
        tap(s(R.string.export_data))
        val chooser = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Prefs.exportJson(app), send.getStringExtra(Intent.EXTRA_TEXT))
        tap(s(R.string.clear_history))
        compose.onNodeWithText(s(R.string.clear_history_confirm_title)).assertExists()
        assertTrue(Prefs.history(app).isNotEmpty())
        tap(s(R.string.delete), scroll = false)
        assertTrue(Prefs.history(app).isEmpty())
        tap(s(R.string.delete_all))
        compose.onNodeWithText(s(R.string.delete_all_confirm_title)).assertExists()
        assertTrue(Prefs.hasOnboarded(app))
        tap(s(R.string.delete), scroll = false)
        assertFalse(Prefs.hasOnboarded(app))
        assertTrue(Prefs.loadVehicles(app).isEmpty())
        assertFalse(Prefs.isPremium(app))
        assertFalse(scenario.vm.premium)
        compose.onNodeWithText(s(R.string.ob_title1)).assertExists()
    }

    @Test fun legalOpensFromSettingsAndPaywallAndGoesBack() {
        val scenario = openSettings()
        fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        tap(s(R.string.privacy_policy))
        compose.onNodeWithText(s(R.string.on_device_note)).assertExists()
        back()
        compose.onNodeWithText(s(R.string.settings)).assertExists()
        tap(s(R.string.upgrade_premium))
        tap(s(R.string.terms))
        compose.onNodeWithText(s(R.string.iap_legal)).assertExists()
        compose.onNodeWithText(s(R.string.premium_title)).assertDoesNotExist()
        back()
        compose.onNodeWithText(s(R.string.premium_title)).assertExists()
    }

    @Test fun supportRowsStartTheirIntents() {
        openSettings()
        while (shadowApp.nextStartedActivity != null) Unit
        tap(s(R.string.rate_app))
        assertEquals("market://details?id=${app.packageName}", shadowApp.nextStartedActivity.data.toString())
        tap(s(R.string.send_feedback))
        shadowApp.nextStartedActivity.let {
            assertEquals("mailto:", it.data.toString())
            assertEquals(s(R.string.feedback_subject), it.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        tap(s(R.string.suggest_feature))
        assertEquals(s(R.string.suggest_subject), shadowApp.nextStartedActivity.getStringExtra(Intent.EXTRA_SUBJECT))
        tap(s(R.string.diagnostics))
        compose.onNodeWithText(s(R.string.diag_footer)).assertExists()
    }

    @Test fun diagnosticsRowsFollowStateAndFooterUnlocksTrace() {
        openSettings()
        tap(s(R.string.diagnostics))
        valueBeside(s(R.string.perm_location), s(R.string.diag_not_granted))
        valueBeside(s(R.string.diag_barometer), s(R.string.diag_not_on_device))
        valueBeside(s(R.string.diag_autopark), s(R.string.diag_needs_perm))
        // Granted and present: the rows follow on the next visit.
        shadowApp.grantPermissions(ACCESS_FINE_LOCATION, android.Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE))
        launchApp().use {
            compose.onNodeWithContentDescription(s(R.string.settings)).performClick()
            compose.waitForIdle()
            tap(s(R.string.diagnostics))
            valueBeside(s(R.string.perm_location), s(R.string.diag_granted))
            valueBeside(s(R.string.diag_barometer), s(R.string.diag_available))
            valueBeside(s(R.string.diag_autopark), s(R.string.diag_ready))
            repeat(5) { tap(s(R.string.diag_footer)) }
            compose.onNodeWithText("BARO DEBUG").assertExists()
            assertTrue(Prefs.debugOverlay(app))
        }
    }

    @Test fun paywallStaysLockedUntilPremiumIsSet() {
        val scenario = openSettings()
        tap(s(R.string.upgrade_premium))
        assertEquals(3, compose.onAllNodesWithText(s(R.string.prices_loading)).fetchSemanticsNodes().size)
        tap(s(R.string.upgrade_premium))
        assertEquals(s(R.string.prices_loading), ShadowToast.getTextOfLatestToast())
        tap(s(R.string.restore_purchase))
        ShadowLooper.idleMainLooper()
        assertEquals(s(R.string.restore_none), ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.isPremium(app) || scenario.vm.premium)
        // Premium granted by the test only: the paywall closes, as an overlay and as a route.
        scenario.vm.showPaywall = true
        Prefs.setPremium(app, true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertFalse(scenario.vm.showPaywall)
        assertEquals(ParkViewModel.Route.HOME, scenario.vm.route)
        compose.onNodeWithContentDescription(s(R.string.settings)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(s(R.string.premium_active)).assertExists()
    }
}
