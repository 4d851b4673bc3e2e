/*
 * Walks MainActivity through every route and overlay, the first-run onboarding with its permission
 * requests, and launches from app shortcuts and from the foreground service's notification. Every
 * launch goes through start, which closes the previous scenario first and records the new one so
 * closeApp can end it after each test. Routes and phases are read from scenario.vm, while screens
 * are recognised by their title text. Shortcut intents carry com.cysator.app.action. followed by
 * SAVE or FIND.
 */
package com.cysator.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.cysator.app.ui.ParkViewModel.Phase
import com.cysator.app.ui.ParkViewModel.Route
import com.cysator.sensing.ParkForegroundService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity's routes and overlays, its first run, and its shortcuts and deep links (issues 3 and 8). */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Resolves a string resource, formatting it with args when any are given.
     */
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shown(id: Int) = compose.onNodeWithText(str(id)).assertExists()
    /**
     * Takes the first match and scrolls to it, so a label shown twice or placed below the fold
     * still resolves.
     */
    private fun tap(id: Int) { compose.onAllNodesWithText(str(id)).onFirst().performScrollTo().performClick(); compose.waitForIdle() }
    /**
     * For labels that have to be unique on screen, such as the onboarding buttons; no scrolling.
     */
    private fun press(id: Int) { compose.onNodeWithText(str(id)).performClick(); compose.waitForIdle() }
    private fun tapIcon(id: Int) { compose.onAllNodesWithContentDescription(str(id)).onFirst().performClick(); compose.waitForIdle() }
    /**
     * The scenario last launched by start; null before the first launch.
     */
    private var opened: ActivityScenario<MainActivity>? = null
    /** Leaves the app if open, then starts it again. */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java), firstRun: Boolean = false): ActivityScenario<MainActivity> {
        // Only one MainActivity runs at a time: the previous one is closed before the next launch.
        opened?.close()
        return launchApp(intent, firstRun).also { opened = it; compose.waitForIdle() }
    }
    @After fun closeApp() { opened?.close() }
    private fun shortcut(action: String) = Intent(app, MainActivity::class.java).setAction("com.cysator.app.action.$action")
    /**
     * The navigation screen's title: walk_to, a space, then to_your formatted with noun_car.
     */
    private val findTitle get() = str(R.string.walk_to) + " " + str(R.string.to_your, str(R.string.noun_car))

    /** Parks through Home's own button; the next [start] leaves the app. */
    private fun parkAndLeave() = start().let { tap(R.string.save_parking) }

    @Test fun everyRouteAndOverlayOpensFromTheAppsButtons() {
        val s = start()
        val vm = s.vm
        // Checks both the route value and the title text, so a route that renders the wrong screen
        // fails.
        fun at(route: Route, title: Int) { assertEquals(route, vm.route); shown(title) }
        at(Route.HOME, R.string.app_name)
        tapIcon(R.string.garage); at(Route.GARAGE, R.string.garage)
        tap(R.string.add_vehicle); at(Route.ADD_VEHICLE, R.string.add_vehicle)
        // An empty save returns Home and leaves a vehicle for the edit step that follows.
        tap(R.string.save); at(Route.HOME, R.string.app_name)
        tapIcon(R.string.garage); tapIcon(R.string.edit); at(Route.EDIT_VEHICLE, R.string.edit)
        tapIcon(R.string.close); at(Route.GARAGE, R.string.garage)
        // Closing the garage goes Home; the spot is saved there before details can open.
        tapIcon(R.string.close); tap(R.string.save_parking); tap(R.string.details); at(Route.DETAIL, R.string.details)
        tapIcon(R.string.close); tap(R.string.find_it)
        // find_it changes the phase to NAVIGATING rather than the route, so the navigation title
        // is checked instead.
        assertEquals(Phase.NAVIGATING, vm.phase); compose.onNodeWithText(findTitle).assertExists()
        // The AR view is the showAR overlay on top of navigation; closing it returns to the
        // navigation title.
        tap(R.string.ar_view); assertTrue(vm.showAR); shown(R.string.ar_hud_only)
        tapIcon(R.string.close); compose.onNodeWithText(findTitle).assertExists()
        tap(R.string.stop); at(Route.HOME, R.string.app_name)
        tapIcon(R.string.history); at(Route.HISTORY, R.string.history)
        tapIcon(R.string.close); tapIcon(R.string.settings); at(Route.SETTINGS, R.string.settings)
        tap(R.string.diagnostics); at(Route.DIAGNOSTICS, R.string.diagnostics)
        // The paywall's title is premium_title, and the legal page closes back to the paywall.
        tapIcon(R.string.close); tap(R.string.upgrade_premium); at(Route.PAYWALL, R.string.premium_title)
        tap(R.string.privacy_policy); at(Route.LEGAL, R.string.privacy_policy)
        tapIcon(R.string.close); at(Route.PAYWALL, R.string.premium_title)
    }

    @Test fun firstRun_onboardingAsksPermissions_thenHomeForGood() {
        val s = start(firstRun = true)
        shown(R.string.ob_title1)
        press(R.string.ob_continue); press(R.string.ob_continue); shown(R.string.ob_permissions)
        // allow asks for all three permissions in a single request.
        tap(R.string.allow)
        val needed = arrayOf(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION, BLUETOOTH_CONNECT)
        s.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            assertEquals(needed.toList(), asked.requestedPermissions.toList())
            // Denied, and the system would not prompt again (no rationale to show).
            a.onRequestPermissionsResult(asked.requestCode, needed, IntArray(3) { PackageManager.PERMISSION_DENIED })
        }
        compose.waitForIdle()
        // A second allow after a denial with no rationale opens the app's details settings instead
        // of asking again.
        tap(R.string.allow)
        s.onActivity { a ->
            val settings = shadowOf(a).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
            // The settings intent points at this app through a package: Uri.
            assertEquals("package:${app.packageName}", settings.dataString)
        }
        // Granted in the settings page, then back to the app.
        shadowOf(app as Application).grantPermissions(*needed)
        // Going to STARTED and back to RESUMED replays the return from settings, so the screen
        // checks the grants again.
        s.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        // After the grant, two rows read granted.
        compose.onAllNodesWithText(str(R.string.granted)).assertCountEquals(2)
        press(R.string.ob_get_started); shown(R.string.app_name)
        // Launched again with firstRun = true, the app is expected to go straight to Home, without
        // the first onboarding title.
        start(firstRun = true)
        shown(R.string.app_name); compose.onNodeWithText(str(R.string.ob_title1)).assertDoesNotExist()
    }

    @Test fun shortcutSave_savesOnlyWhenNothingIsSaved() {
        // A cold launch from the SAVE shortcut parks at once, reaching PARKED with find_it shown.
        val vm = start(shortcut("SAVE")).vm
        assertEquals(Phase.PARKED, vm.phase); shown(R.string.find_it)
        val spot = vm.currentSpotId
        // A second SAVE launch with a spot already saved keeps the same spot id and pushes nothing
        // to history.
        val s = start(shortcut("SAVE"))
        val again = s.vm
        assertEquals(spot, again.currentSpotId)
        assertTrue(again.history.isEmpty())
        // Cleared, then turned: the shortcut that opened the app saves nothing more.
        again.clearParking()
        // recreate delivers the same launch intent again, so IDLE here shows the SAVE action is
        // not replayed.
        s.recreate(); compose.waitForIdle()
        assertEquals(Phase.IDLE, s.vm.phase)
    }

    @Test fun shortcutFind_startsFindingWhenParked() {
        // Parks through Home; the FIND launch then closes that scenario.
        parkAndLeave()
        val vm = start(shortcut("FIND")).vm
        assertEquals(Phase.NAVIGATING, vm.phase); compose.onNodeWithText(findTitle).assertExists()
    }

    @Test fun notificationFind_startsFindingOnce() {
        parkAndLeave()
        // Starts the foreground service with flags 0 and start id 1 so that it posts its
        // notification.
        val service = Robolectric.buildService(ParkForegroundService::class.java).create().startCommand(0, 1).get()
        // Unwraps the notification's content PendingIntent to the Intent it would launch.
        val open = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        val s = start(open)
        assertEquals(Phase.NAVIGATING, s.vm.phase)
        tap(R.string.stop)
        // After stop, recreating with the same notification intent must not start navigation
        // again.
        s.recreate(); compose.waitForIdle()
        assertEquals(Phase.PARKED, s.vm.phase)
    }
}
