package com.cysator.app.sensing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cysator.app.data.ParkingRecord
import com.cysator.app.data.Prefs
import com.cysator.app.ui.ParkViewModel
import com.cysator.sensing.ParkForegroundService

/**
 * Auto-park backstop. Finds the most likely vehicle and updates its current parking.
 * Vehicle selection order:
 *   1. activeVehicleId from prefs
 *   2. first vehicle in the list (fallback for first-run)
 */
class ParkEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only auto-save when the app is NOT in the foreground.
        if (ParkViewModel.foreground) return

        val vehicles = Prefs.loadVehicles(context)
        // Try the active vehicle first; fall back to the first in the list.
        val targetId = Prefs.activeVehicleId(context) ?: vehicles.firstOrNull()?.id ?: return
        // A stored id that matches no vehicle aborts the save; there is no fallback to the first
        // vehicle here.
        val vehicle = vehicles.firstOrNull { it.id == targetId } ?: return

        // Archive existing parking to history before replacing it.
        val existing = Prefs.currentParking(context, vehicle.id)
        // The archive must happen before saveCurrentParking, which replaces the current record.
        if (existing != null) Prefs.pushHistory(context, existing)

        // Cancel any previous alarm for this vehicle.
        Reminders.cancel(context, vehicle.id)

        // Build a minimal record — the user can enrich it later.
        val pressure = intent.getFloatExtra(ParkForegroundService.EXTRA_PRESSURE_HPA, Float.NaN)
            .takeUnless { it.isNaN() }?.toDouble()

        // The floor defaults to 0 and the distance to 0.0, because the broadcast carries no
        // location detail.
        val record = ParkingRecord(
            vehicleId = vehicle.id,
            vehicleName = vehicle.displayName,
            categoryRaw = vehicle.category.name,
            carFloor = 0,
            note = "",
            distanceM = 0.0,
            parkPressureHpa = pressure,
        )
        Prefs.saveCurrentParking(context, record, vehicle.id)

        // Notify the user that the parking was saved automatically.
        Reminders.notifyAutoSaved(context, vehicle.displayName)
        // The widget is refreshed so it shows the new parked state.
        WidgetUpdater.update(context)
    }
}
