/*
 * Sends one ACTION_APPWIDGET_UPDATE broadcast to ParkWidgetProvider that lists the id of every
 * placed instance.
 */
package com.cysator.app.sensing

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** Asks all home-screen widgets to refresh. */
object WidgetUpdater {
    fun update(c: Context) {
        // Returns early without a widget manager or when no widget is placed, so no broadcast is
        // sent.
        val mgr = AppWidgetManager.getInstance(c) ?: return
        val ids = mgr.getAppWidgetIds(ComponentName(c, ParkWidgetProvider::class.java))
        if (ids.isEmpty()) return
        val intent = Intent(c, ParkWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        c.sendBroadcast(intent)
    }
}
