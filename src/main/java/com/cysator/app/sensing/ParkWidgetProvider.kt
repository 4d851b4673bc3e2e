/*
 * Builds the widget's RemoteViews from stored preferences: picks a vehicle, fills name, status and
 * floor from its current parking record, and attaches a tap PendingIntent. The views are rebuilt
 * from scratch each time, so every widget instance shows the same vehicle.
 */
package com.cysator.app.sensing

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.cysator.app.MainActivity
import com.cysator.app.R
import com.cysator.app.data.Prefs
import com.cysator.app.ui.distanceLabel

/**
 * Home-screen widget. Shows the active vehicle's parked status + floor and opens the app
 * (and jumps to Find when parked).
 */
class ParkWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(c: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Each id gets a freshly built RemoteViews with identical content.
        for (id in ids) mgr.updateAppWidget(id, buildViews(c))
    }

    private fun buildViews(c: Context): RemoteViews {
        val views = RemoteViews(c.packageName, R.layout.widget_park)
        val vehicles = Prefs.loadVehicles(c)
        val vid = Prefs.activeVehicleId(c) ?: vehicles.firstOrNull()?.id
        // If the stored active id matches no vehicle, the first vehicle is shown instead; null
        // only when the list is empty.
        val v = vehicles.firstOrNull { it.id == vid } ?: vehicles.firstOrNull()

        var parked = false
        if (v == null) {
            views.setTextViewText(R.id.widget_name, c.getString(R.string.widget_no_vehicle))
            views.setTextViewText(R.id.widget_status, c.getString(R.string.widget_open))
            views.setTextViewText(R.id.widget_floor, "—")
        } else {
            val rec = Prefs.currentParking(c, v.id)
            views.setTextViewText(R.id.widget_name, v.displayName)
            if (rec != null) {
                parked = true
                views.setTextViewText(R.id.widget_floor, floorLabelW(rec.carFloor))
                // Status is the parked text, then " · bay" only when a bay exists, then " · " and
                // the distance label.
                views.setTextViewText(
                    R.id.widget_status,
                    c.getString(R.string.widget_parked) +
                        (rec.bay?.let { " · $it" } ?: "") + " · " + distanceLabel(rec.distanceM)
                )
            } else {
                views.setTextViewText(R.id.widget_floor, "—")
                views.setTextViewText(R.id.widget_status, c.getString(R.string.widget_not_parked))
            }
        }

        val tap = Intent(c, MainActivity::class.java).apply {
            if (parked) action = "com.cysator.app.action.FIND"
        }
        // Request code 1 when parked and 0 otherwise keeps the FIND and plain variants as separate
        // PendingIntents.
        val pi = PendingIntent.getActivity(
            c, if (parked) 1 else 0, tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pi)
        return views
    }

    /**
     * Floor 0 gives "G", -2 gives "B2", 3 gives "L3".
     */
    private fun floorLabelW(f: Int): String = when {
        f == 0 -> "G"
        f < 0 -> "B${-f}"
        else -> "L$f"
    }
}
