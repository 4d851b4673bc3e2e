/*
 * On boot completion, rebuilds alarms from stored preferences and each vehicle's current parking
 * record, handing only future times to Reminders. The whole body sits in one runCatching, so an
 * exception from any read or schedule silently ends the rest of the rescheduling.
 */
package com.cysator.app.sensing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cysator.app.data.Prefs
import com.cysator.app.ui.floorLabel

/**
 * After a device reboot the system clears ALL AlarmManager alarms. This receiver
 * reschedules, from persisted records:
 *  - the recurring weekly alert (Prefs.recurEnabled / recurDays / recurHour / recurMinute)
 *  - timer-expiry and one-time reminders for every currently-parked vehicle
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        runCatching {
            if (Prefs.recurEnabled(context)) {
                // Days are stored comma-separated; non-numeric pieces are dropped, so "1,x,3"
                // yields {1,3}, and an empty result schedules nothing.
                val days = Prefs.recurDays(context).split(",").mapNotNull { it.toIntOrNull() }.toSet()
                if (days.isNotEmpty()) {
                    Reminders.scheduleRecurring(
                        context, days,
                        Prefs.recurHour(context),
                        Prefs.recurMinute(context)
                    )
                }
            }
            // The timer alert fires 600,000 ms (ten minutes) before expiry.
            val leadMs = 10L * 60L * 1000L
            Prefs.loadVehicles(context).forEach { v ->
                val rec = Prefs.currentParking(context, v.id) ?: return@forEach
                rec.timerExpiresAt?.let { exp ->
                    val fireAt = exp - leadMs
                    // A timer expiring five minutes from now gives a fireAt already past, so no
                    // timer alarm is set.
                    if (fireAt > System.currentTimeMillis()) {
                        Reminders.scheduleTimer(context, v.id, v.displayName, fireAt)
                    }
                }
                rec.reminderAt?.let { at ->
                    if (at > System.currentTimeMillis()) {
                        Reminders.schedule(context, v.id, v.displayName, floorLabel(rec.carFloor), at)
                    }
                }
            }
        }
    }
}
