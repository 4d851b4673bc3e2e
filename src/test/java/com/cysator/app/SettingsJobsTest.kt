/*
 * Drives the settings screen of MainActivity end to end under Robolectric. Each test opens
 * settings through the UI, then works rows, switches and dialogs with Compose test actions. It
 * then checks what landed in Prefs, the view model, or Robolectric's shadows of alarms,
 * notifications and the started-activity and started-service queues. Helpers resolve string
 * resources, so node lookups follow the app's locale, and every launched scenario is kept in a
 * list that the @After method closes. Prefs and the shadow queues persist across actions, so
 * several tests drain a queue before the step they check.
 */
package com.cysator.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Notification
import android.app.Application
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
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
import java.util.Calendar
import java.util.Locale
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** Issue 7: settings, recurring reminder, language, data, legal, support, diagnostics, paywall. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * An empty rule launches nothing; each test starts MainActivity itself, and the rule finds the
     * Compose nodes of whatever activity is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Resolves under the app's default configuration, so lookups match the UI until a test
     * switches the language.
     */
    private fun s(id: Int) = app.getString(id)
    /**
     * Resolves the same resource under a Vietnamese configuration, whatever the app's current
     * locale, so labels can be found after switching to Vietnamese.
     */
    private fun vi(id: Int) = app.createConfigurationContext(Configuration().apply { setLocale(Locale.forLanguageTag("vi")) }).getString(id)
    /**
     * A getter, so each use reads the shadow afresh; tests pull started services and activities
     * from it one at a time.
     */
    private val shadowApp get() = shadowOf(app as Application)

    private fun shown(id: Int) = compose.onNodeWithText(s(id)).assertExists()
    /**
     * Scrolls first because rows may sit below the visible area; dialog buttons pass scroll =
     * false since they have no scrollable parent. waitForIdle lets recomposition and navigation
     * finish before the next lookup.
     */
    private fun tap(id: Int, scroll: Boolean = true) {
        compose.onNodeWithText(s(id)).apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    /**
     * Every scenario opened by openSettings goes here; a test that closes one early removes it
     * first, so closeApp does not close it twice.
     */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()
    @After fun closeApp() = launched.forEach { it.close() }

    private fun toSettings() {
        compose.onNodeWithContentDescription(s(R.string.settings)).performClick()
        compose.waitForIdle()
    }
    /**
     * Returns the scenario so tests can reach the activity and its view model.
     */
    private fun openSettings() = launchApp().also { launched += it; toSettings() }

    /** Flips a settings switch: 0 background detection, 1 the weekly reminder. */
    private fun flip(i: Int) {
        // Indexes all toggleable nodes in tree order, so a switch added ahead of these two shifts
        // which one each index flips.
        compose.onAllNodes(isToggleable())[i].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Diagnostics rows (name to value): each value is the text right after its name. */
    private fun rows(vararg rows: Pair<Int, Int>) {
        // Gathers every node's text in tree order, joining a node's several text parts into one
        // string; for texts [A, B, C] the pair A to B passes and A to C fails.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        rows.forEach { (name, value) -> assertEquals(s(value), texts[texts.indexOf(s(name)) + 1]) }
    }

    @Test fun carLinkIdReachesTheDetector() {
        openSettings()
        val id = "AA:BB:CC:DD:EE:01"
        // hasSetTextAction must match exactly one node, so this relies on settings having a single
        // text field; Prefs holds the id at once.
        compose.onNode(hasSetTextAction()).performTextInput(id)
        assertEquals(id, Prefs.carBluetoothId(app))
        // A fresh detection service takes the stored id: a disconnect from that car parks after the wait.
        Robolectric.buildService(ParkForegroundService::class.java).create().startCommand(0, 1)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(id)))
        ShadowLooper.idleMainLooper()
        // Ticks the service's hub 11 minutes past the real clock, so the wait counts as over
        // without sleeping; every posted notification is then scanned for the saved text.
        ParkForegroundService.activeHub!!.tick(System.currentTimeMillis() + 11 * 60_000L)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == s(R.string.pt_notif_saved) })
    }

    @Test fun backgroundSwitchStartsAndStopsTheService() {
        openSettings()
        // Drains every service start queued so far, including any from launching the app, so the
        // next read is the one the switch causes.
        while (shadowApp.nextStartedService != null) Unit
        // The first flip turns detection off and queues a STOP intent; the second turns it back on
        // with a plain start of ParkForegroundService that carries no action.
        flip(0)
        assertFalse(Prefs.backgroundDetection(app))
        assertEquals("com.cysator.action.STOP", shadowApp.nextStartedService.action)
        flip(0)
        assertTrue(Prefs.backgroundDetection(app))
        shadowApp.nextStartedService.let {
            assertEquals(ParkForegroundService::class.java.name, it.component!!.className)
            assertEquals(null, it.action)
        }
    }

    @Test fun recurringReminderArmsEachWeekdayAndRearms() {
        val scenario = openSettings()
        flip(1)
        scenario.onActivity {
            // Turning the reminder on asks for POST_NOTIFICATIONS alone.
            assertEquals(POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        // One comma-separated resource; Calendar numbers Sunday as 1, so day 2 reads initials[1].
        val initials = s(R.string.weekday_initials).split(",")
        for (day in listOf(2, 4)) compose.onNodeWithText(initials[day - 1]).performScrollTo().performClick()  // Monday, Wednesday
        tap(R.string.time_label)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // Sets the picker to 07:30; the positive button hands that time to the app.
            updateTime(7, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.waitForIdle()
        // Stored as comma-joined Calendar weekday numbers: Monday 2 and Wednesday 4 give "2,4".
        assertEquals("2,4", Prefs.recurDays(app))
        assertEquals(7 to 30, Prefs.recurHour(app) to Prefs.recurMinute(app))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val now = System.currentTimeMillis()
        fun cal(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }
        // Each alarm: its weekday's next 07:30, within the coming week.
        assertEquals(listOf(2, 4), am.scheduledAlarms.map { cal(it.triggerAtMs) }.onEach {
            // The window is (0, 7 days], 7 * 86_400_000 = 604_800_000 ms, so an alarm at or before
            // now, or more than a week out, fails.
            assertTrue(it.timeInMillis - now in 1..7 * 86_400_000L)
            assertEquals(7 to 30, it.get(Calendar.HOUR_OF_DAY) to it.get(Calendar.MINUTE))
        }.map { it.get(Calendar.DAY_OF_WEEK) }.sorted())
        // Firing takes Monday's alarm off; the receiver puts it back at Monday's next occurrence
        // (a week on when fired on time; the clock here is real, so that is the same slot).
        val monday = am.scheduledAlarms.single { cal(it.triggerAtMs).get(Calendar.DAY_OF_WEEK) == 2 }
        am.fireAlarm(monday)
        ShadowLooper.idleMainLooper()
        // The re-armed alarm is found by its PendingIntent, so this holds only if the receiver
        // reuses the same operation.
        assertEquals(monday.triggerAtMs, am.scheduledAlarms.single { it.operation == monday.operation }.triggerAtMs)
        flip(1)
        // Turning the reminder off cancels both weekday alarms.
        assertTrue(am.scheduledAlarms.isEmpty())
    }

    @Test fun languageIsStoredAndRecreatesTheActivity() {
        val scenario = openSettings()
        fun pick(row: String, item: String) {
            compose.onNodeWithText(row).performScrollTo().performClick()
            // onLast takes the last match in tree order when the item's text appears on more than
            // one node.
            compose.onAllNodesWithText(item).onLast().performClick()
            compose.waitForIdle()
        }
        var before: MainActivity? = null
        scenario.onActivity { before = it }
        pick(s(R.string.language), "Tiếng Việt")
        assertEquals("vi", Prefs.appLanguage(app))
        // A different instance shows the activity was recreated.
        scenario.onActivity { assertNotSame(before, it) }
        compose.onNodeWithText(vi(R.string.settings)).assertExists()
        pick(vi(R.string.language), "English")
        assertEquals("en", Prefs.appLanguage(app))
        shown(R.string.settings)
        pick(s(R.string.language), s(R.string.lang_system))
        // The system option stores an empty tag rather than a language code.
        assertEquals("", Prefs.appLanguage(app))
    }

    @Test fun dataExportClearAndDeleteAll() {
        // Set before launch so the view model starts premium, and the delete-all check below can
        // show it reset.
        Prefs.setPremium(app, true)
        val scenario = openSettings()
        scenario.vm.run { seedDemoGarage(); seedDemoHistory() }
        // Drops activities started so far so the next one read is the chooser.
        while (shadowApp.nextStartedActivity != null) Unit
        tap(R.string.export_data)
        val chooser = shadowApp.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, whose EXTRA_TEXT must equal exactly what
        // Prefs.exportJson returns.
        assertEquals(Prefs.exportJson(app), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        tap(R.string.clear_history)
        shown(R.string.clear_history_confirm_title)
        // With the confirm dialog open, nothing has been removed yet.
        assertTrue(Prefs.history(app).isNotEmpty() && Prefs.loadVehicles(app).isNotEmpty())
        tap(R.string.delete, scroll = false)
        assertTrue(Prefs.history(app).isEmpty())
        tap(R.string.delete_all)
        shown(R.string.delete_all_confirm_title)
        assertTrue(Prefs.hasOnboarded(app))
        tap(R.string.delete, scroll = false)
        // Delete-all resets onboarding and premium in Prefs and in the live view model, then the
        // app falls back to the first onboarding screen.
        assertFalse(Prefs.hasOnboarded(app) || Prefs.isPremium(app) || scenario.vm.premium)
        assertTrue(Prefs.loadVehicles(app).isEmpty() && scenario.vm.vehicles.isEmpty())
        shown(R.string.ob_title1)
    }

    @Test fun legalOpensFromSettingsAndPaywallAndGoesBack() {
        val scenario = openSettings()
        // Goes back through the activity's OnBackPressedDispatcher, then lets navigation settle.
        fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        tap(R.string.privacy_policy)
        shown(R.string.on_device_note)
        back()
        shown(R.string.settings)
        tap(R.string.upgrade_premium)
        tap(R.string.terms)
        shown(R.string.iap_legal)
        // The terms screen replaces the paywall rather than sitting over it; back restores the
        // paywall.
        compose.onNodeWithText(s(R.string.premium_title)).assertDoesNotExist()
        back()
        shown(R.string.premium_title)
    }

    @Test fun supportRowsStartTheirIntents() {
        openSettings()
        // Each support row is judged by the next started activity, so the queue is drained first.
        while (shadowApp.nextStartedActivity != null) Unit
        tap(R.string.rate_app)
        assertEquals("market://details?id=${app.packageName}", shadowApp.nextStartedActivity.data.toString())
        tap(R.string.send_feedback)
        shadowApp.nextStartedActivity.let {
            assertEquals("mailto:", it.data.toString())
            assertEquals(s(R.string.feedback_subject), it.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        tap(R.string.suggest_feature)
        assertEquals(s(R.string.suggest_subject), shadowApp.nextStartedActivity.getStringExtra(Intent.EXTRA_SUBJECT))
        tap(R.string.diagnostics)
        shown(R.string.diag_footer)
    }

    @Test fun diagnosticsRowsFollowStateAndFooterUnlocksTrace() {
        openSettings()
        tap(R.string.diagnostics)
        // Robolectric grants no permission and has no pressure sensor by default, so all three
        // rows show their not-ready values.
        rows(R.string.perm_location to R.string.diag_not_granted, R.string.diag_barometer to R.string.diag_not_on_device,
            R.string.diag_autopark to R.string.diag_needs_perm)
        // Granted and present: the rows follow on the next start.
        shadowApp.grantPermissions(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE))
        // Removing the scenario from launched before closing keeps closeApp from closing it again.
        launched.removeLast().close()
        openSettings()
        tap(R.string.diagnostics)
        rows(R.string.perm_location to R.string.diag_granted, R.string.diag_barometer to R.string.diag_available,
            R.string.diag_autopark to R.string.diag_ready)
        // Five taps on the footer turn on the debug overlay: Prefs stores it and the BARO DEBUG
        // text appears.
        repeat(5) { tap(R.string.diag_footer) }
        compose.onNodeWithText("BARO DEBUG").assertExists()
        assertTrue(Prefs.debugOverlay(app))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured for real
    @Test fun paywallStaysLockedUntilPremiumIsSet() {
        val scenario = openSettings()
        tap(R.string.upgrade_premium)
        // Three placeholders, one per plan, while prices have not loaded.
        assertEquals(3, compose.onAllNodesWithText(s(R.string.prices_loading)).fetchSemanticsNodes().size)
        // The plan names read on one line beside the loading text.
        for (name in listOf(R.string.tier_monthly, R.string.tier_yearly, R.string.best_value, R.string.tier_lifetime))
            // lineCount needs the real text measuring that native graphics give; 1 means the name
            // did not wrap.
            assertEquals(1, compose.lineCount(s(name)))
        // The same label now matches the paywall's button; with prices loading, a purchase only
        // raises the loading toast.
        tap(R.string.upgrade_premium)
        assertEquals(s(R.string.prices_loading), ShadowToast.getTextOfLatestToast())
        tap(R.string.restore_purchase)
        // The restore result arrives on the main looper, so it is idled before the toast is read.
        ShadowLooper.idleMainLooper()
        assertEquals(s(R.string.restore_none), ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs.isPremium(app) || scenario.vm.premium)
        // Premium granted by the test only: the paywall closes, as an overlay and as a route.
        scenario.vm.showPaywall = true
        Prefs.setPremium(app, true)
        // Stepping down to STARTED and back to RESUMED runs the resume path, after which the view
        // model has closed the paywall and routed home.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertFalse(scenario.vm.showPaywall)
        assertEquals(ParkViewModel.Route.HOME, scenario.vm.route)
        toSettings()
        shown(R.string.premium_active)
    }
}
