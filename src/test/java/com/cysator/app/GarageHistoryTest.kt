/*
 * Drives MainActivity under Robolectric through the garage and history screens, then checks what
 * ends up in Prefs, the home-screen widget, AlarmManager and the photo files. Each test seeds
 * Prefs with seed, spot and photo before launchApp, then taps Compose nodes found by resource
 * strings. Picker results are fed back through the shadow activity's pending
 * startActivityForResult request. Assertions read both the stored Prefs data and the running
 * scenario.vm.
 */
package com.cysator.app

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.cysator.app.data.CatalogStore
import com.cysator.app.data.ParkingRecord
import com.cysator.app.data.Prefs
import com.cysator.app.data.Vehicle
import com.cysator.app.data.VehicleColor
import com.cysator.app.sensing.ParkWidgetProvider
import com.cysator.app.sensing.Reminders
import com.cysator.app.ui.ParkViewModel
import com.cysator.app.ui.monthStartMillis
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
import java.io.File

/** Garage, adding/editing vehicles and history, tapped through MainActivity (issue 6). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class GarageHistoryTest {
    /**
     * An empty compose rule launches no activity of its own; the scenario from each launchApp call
     * supplies the composition that compose queries.
     */
    @get:Rule val compose = createEmptyComposeRule()


    /**
     * Formats a string resource with its arguments, e.g. s(R.string.use_query, "Ducati") builds
     * the search's fallback row text.
     */
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * Needs exactly one node with this text and clicks it without scrolling first, then waits for
     * recomposition; the 2000dp-high screen qualifier gives the lists room to be fully composed.
     */
    private fun tap(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    private fun tapIcon(desc: String) { compose.onNodeWithContentDescription(desc).performClick(); compose.waitForIdle() }
    /**
     * Stores the vehicles in the given order and makes the first one active; calling it with no
     * vehicle throws on v[0].
     */
    private fun seed(vararg v: Vehicle) { Prefs.saveVehicles(app, v.toList()); Prefs.setActiveVehicleId(app, v[0].id) }
    /**
     * Saves a current spot for v under v.id with floor -1, an empty note and zero distance; photo
     * is the stored photo's file name, or null.
     */
    private fun spot(v: Vehicle, bay: String, cost: Double? = null, photo: String? = null) =
        Prefs.saveCurrentParking(app, ParkingRecord(vehicleId = v.id, vehicleName = v.displayName, carFloor = -1, bay = bay,
            note = "", distanceM = 0.0, cost = cost, photoFileName = photo), v.id)
    /**
     * Writes a blank 8x8 bitmap through Prefs.savePhoto under name; callers use the result as a
     * record's photoFileName.
     */
    private fun photo(name: String) = Prefs.savePhoto(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), name)

    @Test fun addVehicleWithCatalogPickersPlateColourAndPhoto() {
        launchApp().use { scenario ->
            tapIcon(s(R.string.garage)); tap(s(R.string.add_vehicle))
            tapIcon(s(R.string.cat_motorbike))
            // The brand picker is opened only after CatalogStore.ready turns true, and the wait
            // gives up after 5 s.
            compose.waitUntil(5_000) { CatalogStore.ready }
            tap(s(R.string.brand))
            // The motorbike category is expected to list Honda but not Toyota, so the brand list
            // depends on the chosen category.
            compose.onNodeWithText("Honda").assertExists(); compose.onNodeWithText("Toyota").assertDoesNotExist()
            compose.onNode(hasSetTextAction() and hasText(s(R.string.search))).performTextInput("Ducati")
            compose.onNodeWithText("Honda").assertDoesNotExist()
            // A query that matches no catalogue brand hides the other brands and offers a
            // use_query row that keeps the typed text.
            compose.onNodeWithText(s(R.string.use_query, "Ducati")).assertExists()
            // The field now reads "Ducati", so it is found by that text; the lowercase fragment
            // "yam" is expected to bring up Yamaha.
            compose.onNode(hasSetTextAction() and hasText("Ducati")).performTextReplacement("yam")
            tap("Yamaha")
            tap(s(R.string.model)); tap("MT-07")
            compose.onNode(hasSetTextAction() and hasText(s(R.string.nickname_optional))).performTextInput("Bee")
            compose.onNode(hasSetTextAction() and hasText(s(R.string.license_plate))).performTextInput("59P1-777")
            // Clicks the sixth clickable child of a horizontally scrolling row; the final
            // assertion ties this choice to VehicleColor.palette[5].
            compose.onAllNodes(hasClickAction() and hasParent(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)))[5].performClick()
            // A real JPEG file in cacheDir, so the picker result can hand over a file Uri that the
            // app decodes.
            val picked = File(app.cacheDir, "pick.jpg").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) } }
            tap(s(R.string.add_photo))
            scenario.onActivity { a ->
                val sa = shadowOf(a)
                // Answers the pending picker request as if the user had picked the file.
                sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            compose.waitForIdle()
            tap(s(R.string.save)); tapIcon(s(R.string.garage))
            compose.onNodeWithText("Bee").assertExists()
            val v = scenario.vm.activeVehicle!!
            // The photo is stored as vehicle-<id>.jpg using the generated id, so the expected name
            // is built from v.id.
            assertEquals(listOf("Bee", "Yamaha", "MT-07", "59P1-777", VehicleColor.palette[5].hex, "vehicle-${v.id}.jpg"),
                listOf(v.nickname, v.brand, v.model, v.plate, v.colorHex, v.photoFileName))
            assertTrue(Prefs.photoFile(app, "vehicle-${v.id}.jpg").exists())
            // The active vehicle must equal the single vehicle reloaded from Prefs, field for
            // field.
            assertEquals(listOf(v), Prefs.loadVehicles(app))
        }
    }

    @Test fun emptySaveGivesVehicleNamedByCategoryAndNoPlateForBicycle() {
        launchApp().use { scenario ->
            tap(s(R.string.add_vehicle_first)); tapIcon(s(R.string.cat_bicycle))
            // The bicycle form has no plate field at all.
            compose.onNode(hasText(s(R.string.license_plate))).assertDoesNotExist()
            tap(s(R.string.save)); tapIcon(s(R.string.garage))
            compose.onNodeWithText(s(R.string.cat_bicycle)).assertExists()
            // An empty save falls back to the category label as the display name.
            assertEquals("Bicycle", scenario.vm.activeVehicle!!.displayName)
        }
    }

    @Test fun editStoresAndRelabelsHomeAndWidget() {
        // The spot saved before launch makes Home show heres_your with the vehicle's name, which
        // the edit has to change.
        val car = Vehicle(nickname = "Old"); seed(car); spot(car, "A1")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Registers a ParkWidgetProvider widget with the widget_park layout, so the app's widget
        // updates reach a view the test can read.
        val wid = widgets.createWidget(ParkWidgetProvider::class.java, R.layout.widget_park)
        launchApp().use {
            tapIcon(s(R.string.garage)); tapIcon(s(R.string.edit))
            compose.onNode(hasSetTextAction() and hasText("Old")).performTextReplacement("New")
            tap(s(R.string.save))
            compose.onNodeWithText(s(R.string.heres_your, "New")).assertExists()
            assertEquals("New", Prefs.loadVehicles(app).single().nickname)
            // Saving the edit also refreshes the widget: its widget_name text follows the new
            // nickname.
            assertEquals("New", widgets.getViewFor(wid).findViewById<TextView>(R.id.widget_name).text.toString())
        }
    }

    @Test fun freeLimitOpensPaywallAndPremiumAddsThird() {
        // With two vehicles already stored, add_vehicle is expected to route to PAYWALL instead of
        // the form.
        seed(Vehicle(nickname = "One"), Vehicle(nickname = "Two"))
        launchApp().use { scenario ->
            tapIcon(s(R.string.garage)); tap(s(R.string.add_vehicle))
            assertEquals(ParkViewModel.Route.PAYWALL, scenario.vm.route)
        }
        // Premium is set between the two launches, so the second launch reads it from Prefs.
        Prefs.setPremium(app, true)
        launchApp().use { scenario ->
            tapIcon(s(R.string.garage)); tap(s(R.string.add_vehicle)); tap(s(R.string.save))
            assertEquals(3, scenario.vm.vehicles.size)
        }
    }

    @Test fun switchingVehiclesLoadsEachOnesSpot() {
        val a = Vehicle(nickname = "Alpha"); val b = Vehicle(nickname = "Beta")
        seed(a, b); spot(a, "A1")
        // Alpha's spot keeps a voice memo, which Beta's new spot leaves alone.
        Prefs.saveCurrentParking(app, Prefs.currentParking(app, a.id)!!.copy(voiceFileName = "a.m4a"), a.id)
        // The memo file sits in filesDir under the name stored on Alpha's spot, and it has to
        // survive Beta's save.
        val memo = File(app.filesDir, "a.m4a").apply { writeText("memo") }
        launchApp().use { scenario ->
            tap("Beta")
            compose.onNodeWithText(s(R.string.status_not_parked)).assertExists()
            tap(s(R.string.save_parking))
            assertTrue(memo.exists())
            tap("Alpha")
            compose.onNodeWithText(s(R.string.heres_your, "Alpha")).assertExists()
            // Switching back reloads Alpha's own spot into the screen state.
            assertEquals("A1", scenario.vm.bay)
            tap("Beta")
            // Beta's spot was saved with no bay, yet Beta still counts as parked.
            assertEquals("", scenario.vm.bay)
            assertEquals(ParkViewModel.Phase.PARKED, scenario.vm.phase)
            // Neither the switches nor Beta's save change Alpha's stored spot.
            assertEquals("A1", Prefs.currentParking(app, a.id)!!.bay)
        }
    }

    @Test fun deleteAsksThenRemovesVehicleSpotRemindersPhotosHistory() {
        val a = Vehicle(nickname = "Alpha", photoFileName = "vehicle-x.jpg"); val b = Vehicle(nickname = "Beta")
        // Alpha owns a vehicle photo, a spot photo and a history photo, each a real file, so the
        // deletion can be checked file by file.
        seed(a, b); spot(a, "A1", photo = photo("parking-a.jpg")); photo("vehicle-x.jpg")
        Prefs.pushHistory(app, ParkingRecord(vehicleId = a.id, carFloor = 0, note = "old a", distanceM = 0.0, photoFileName = photo("parking-h.jpg")))
        // Beta's history record has to outlive Alpha's deletion.
        Prefs.pushHistory(app, ParkingRecord(vehicleId = b.id, carFloor = 0, note = "old b", distanceM = 0.0))
        // Schedules one reminder for Alpha an hour ahead; its alarm has to be cancelled along with
        // the vehicle.
        Reminders.schedule(app, a.id, "Alpha", "G", System.currentTimeMillis() + 3_600_000)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        launchApp().use { scenario ->
            tapIcon(s(R.string.garage))
            // The first delete button belongs to Alpha, as the confirm message naming Alpha later
            // shows.
            compose.onAllNodesWithContentDescription(s(R.string.delete))[0].performClick(); compose.waitForIdle()
            // Cancelling the dialog changes nothing: both vehicles and the alarm remain.
            tap(s(R.string.cancel))
            assertEquals(2, Prefs.loadVehicles(app).size); assertEquals(1, alarms.scheduledAlarms.size)
            compose.onAllNodesWithContentDescription(s(R.string.delete))[0].performClick(); compose.waitForIdle()
            compose.onNodeWithText(s(R.string.delete_vehicle_confirm_msg, "Alpha")).assertExists()
            tap(s(R.string.delete))
            assertEquals(listOf(b), Prefs.loadVehicles(app)); assertEquals(listOf(b), scenario.vm.vehicles)
            assertNull(Prefs.currentParking(app, a.id))
            assertTrue(alarms.scheduledAlarms.isEmpty())
            // Each of Alpha's three photo files must be gone; the file name serves as the failure
            // message.
            listOf("parking-a.jpg", "vehicle-x.jpg", "parking-h.jpg").forEach { assertFalse(it, Prefs.photoFile(app, it).exists()) }
            assertEquals(listOf("old b"), Prefs.history(app).map { it.note })
        }
    }

    /**
     * Seeds seven records. n0 costs 100.0 and is dated one day before monthStartMillis(). n1 to n6
     * are saved 6 down to 1 minutes ago, with floors 1 to 6, bays B1 to B6 and cost 1.25 each. For
     * example, for i = 6, savedAt = now - 60 000, which the list shows as time_min_ago 1.
     */
    private fun seedHistory(car: Vehicle) {
        val now = System.currentTimeMillis()
        Prefs.pushHistory(app, ParkingRecord(vehicleId = car.id, savedAt = monthStartMillis() - 86_400_000, carFloor = 0, note = "n0", distanceM = 0.0, cost = 100.0))
        for (i in 1..6) Prefs.pushHistory(app, ParkingRecord(vehicleId = car.id, vehicleName = "Car", savedAt = now - (7 - i) * 60_000L,
            carFloor = i, bay = "B$i", note = "n$i", distanceM = 0.0, address = "$i Main St", cost = 1.25))
    }

    @Test fun historyNewestFirstFreeSeesFiveThenPaywall() {
        val car = Vehicle(); seed(car); seedHistory(car)
        launchApp().use { scenario ->
            tapIcon(s(R.string.history))
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            // Keeps only note texts of the form n0 to n9; a free user sees the newest five, n6
            // down to n2, newest first.
            assertEquals(listOf("n6", "n5", "n4", "n3", "n2"), texts.filter { it.matches(Regex("n\\d")) })
            // n6's row shows its age, its address, and the floor line with floor 6 written as L6
            // beside bay B6.
            assertTrue(texts.containsAll(listOf(s(R.string.time_min_ago, 1), "6 Main St", "${s(R.string.floor)} L6 · B6")))
            // The two hidden records, n1 and n0, are offered through more_history with their
            // count, and tapping it opens the paywall.
            tap(s(R.string.more_history, 2))
            assertEquals(ParkViewModel.Route.PAYWALL, scenario.vm.route)
        }
    }

    @Test fun historyPremiumSeesAllInsightsSumMonthAndClearEmpties() {
        val car = Vehicle(); seed(car); seedHistory(car); spot(car, "C3", cost = 2.0)
        Prefs.setPremium(app, true)
        launchApp().use { scenario ->
            tapIcon(s(R.string.history))
            // Premium lists every record, including n0 from before this month.
            compose.onNodeWithText("n0").assertExists()
            // £9.50 is six records at 1.25 plus the current spot's 2.0; n0's 100.0, dated before
            // monthStartMillis(), is left out.
            compose.onNodeWithText("£9.50").assertExists()
            // Clearing asks first; confirming with delete empties both the Prefs history and the
            // screen's list.
            tap(s(R.string.clear_history)); tap(s(R.string.delete))
            compose.onNodeWithText(s(R.string.no_history)).assertExists()
            assertTrue(Prefs.history(app).isEmpty()); assertTrue(scenario.vm.history.isEmpty())
        }
    }
}
