/*
 * Schedules notification alarms through AlarmManager and posts notifications on one
 * high-importance channel. Parking reminders, timers and weekday reminders each build a broadcast
 * Intent for ReminderReceiver that carries title, body and notification-id extras. Each Intent is
 * wrapped in a PendingIntent whose request code is a string hash, and the cancel methods rebuild a
 * bare Intent with that code to find it. Each alarm kind hashes its key with its own prefix, so a
 * car's parking alarm and its timer stay separate alarms. post is the shared path for immediate
 * notifications.
 */
package com.cysator.app.sensing

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.cysator.app.MainActivity
import com.cysator.app.R
import com.cysator.app.data.LocaleUtil
import java.util.Calendar

/** Parking reminders (per-car alarm), timers, recurring weekday reminders and the auto-save notification. */
object Reminders {
    private const val CHANNEL = "backtrack_reminders"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_BODY = "body"
    private const val EXTRA_NOTIF_ID = "notif_id"

    /**
     * Creates the channel only when it is absent, so it can run before every schedule or post;
     * notifications built on CHANNEL need the channel to exist.
     */
    private fun ensureChannel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Parking reminders", NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /**
     * Serves as both the PendingIntent request code and the notification id, so rescheduling the
     * same car replaces its earlier alarm and notification.
     */
    private fun reqCode(vehicleId: String) = vehicleId.hashCode()

    fun schedule(c: Context, vehicleId: String, vehicleName: String, floor: String, atMillis: Long) {
        // A time at or before now is dropped silently, and any alarm already armed for this car is
        // left as it was.
        if (atMillis <= System.currentTimeMillis()) return // already past — skip
        ensureChannel(c)
        val intent = Intent(c, ReminderReceiver::class.java).apply {
            putExtra(EXTRA_TITLE, LocaleUtil.wrap(c).getString(R.string.notif_reminder_title))
            putExtra(EXTRA_BODY, LocaleUtil.wrap(c).getString(R.string.notif_reminder_body, vehicleName, floor))
            putExtra(EXTRA_NOTIF_ID, reqCode(vehicleId))
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, and AlarmManager
        // replaces an alarm that was set with an equal PendingIntent.
        val pi = PendingIntent.getBroadcast(c, reqCode(vehicleId), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val am = c.getSystemService(AlarmManager::class.java)
        // RTC_WAKEUP with setAndAllowWhileIdle wakes the device and can fire during Doze, but the
        // delivery time is not exact.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
    }

    fun cancel(c: Context, vehicleId: String) {
        val intent = Intent(c, ReminderReceiver::class.java)
        // Intent matching ignores extras, so this bare Intent with the same component and request
        // code finds the scheduled one; FLAG_NO_CREATE yields null when nothing was scheduled.
        val pi = PendingIntent.getBroadcast(c, reqCode(vehicleId), intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        if (pi != null) c.getSystemService(AlarmManager::class.java).cancel(pi)
    }

    // ── Timer — one alarm per car ───────────────
    private fun timerReqCode(vehicleId: String) = ("timer:$vehicleId").hashCode()

    fun scheduleTimer(c: Context, vehicleId: String, vehicleName: String, atMillis: Long) {
        if (atMillis <= System.currentTimeMillis()) return
        ensureChannel(c)
        val intent = Intent(c, ReminderReceiver::class.java).apply {
            putExtra(EXTRA_TITLE, LocaleUtil.wrap(c).getString(R.string.notif_timer_title))
            putExtra(EXTRA_BODY, LocaleUtil.wrap(c).getString(R.string.notif_timer_body, vehicleName))
            putExtra(EXTRA_NOTIF_ID, timerReqCode(vehicleId))
        }
        val pi = PendingIntent.getBroadcast(c, timerReqCode(vehicleId), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        c.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
    }

    fun cancelTimer(c: Context, vehicleId: String) {
        val pi = PendingIntent.getBroadcast(
            c, timerReqCode(vehicleId), Intent(c, ReminderReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )
        if (pi != null) c.getSystemService(AlarmManager::class.java).cancel(pi)
    }

    // ── Recurring reminder — one alarm per weekday ─────
    private fun recurReqCode(weekday: Int) = ("recurring:$weekday").hashCode()

    private fun recurIntent(c: Context, weekday: Int, hour: Int, minute: Int): Intent =
        Intent(c, ReminderReceiver::class.java).apply {
            putExtra(EXTRA_TITLE, LocaleUtil.wrap(c).getString(R.string.recur_notif_title))
            putExtra(EXTRA_BODY, LocaleUtil.wrap(c).getString(R.string.recur_notif_body))
            putExtra(EXTRA_NOTIF_ID, recurReqCode(weekday))
            putExtra("recur_day", weekday)
            putExtra("recur_hour", hour)
            putExtra("recur_min", minute)
        }

    /** Next [weekday] at hh:mm strictly after now (today if still ahead). */
    private fun nextOccurrence(weekday: Int, hour: Int, minute: Int): Long {
        // Starts from today at hh:mm:00.000 and steps one day at a time until the weekday matches
        // and the time is also in the future; weekday is a Calendar day constant from 1 to 7.
        // Example: on Wednesday (4) at 10:00, weekday 2 at 09:00 lands five days later on Monday,
        // while weekday 4 at 09:00 has already passed today and lands seven days later.
        val cal = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, hour)
            set(java.util.Calendar.MINUTE, minute)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        while (cal.get(java.util.Calendar.DAY_OF_WEEK) != weekday ||
            cal.timeInMillis <= System.currentTimeMillis()
        ) cal.add(java.util.Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    /** Arm one alarm per selected weekday (Calendar: SUNDAY=1 … SATURDAY=7). */
    fun scheduleRecurring(c: Context, weekdays: Set<Int>, hour: Int, minute: Int) {
        // Clearing all seven days first removes the alarms of days dropped from the set, so an
        // empty set just cancels everything.
        cancelRecurring(c)
        if (weekdays.isEmpty()) return
        ensureChannel(c)
        val am = c.getSystemService(AlarmManager::class.java)
        for (day in weekdays) {
            val pi = PendingIntent.getBroadcast(
                c, recurReqCode(day), recurIntent(c, day, hour, minute),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextOccurrence(day, hour, minute), pi)
        }
    }

    /** Re-arm the alarm for the next occurrence of [weekday]. */
    fun rearmRecurring(c: Context, weekday: Int, hour: Int, minute: Int) {
        val pi = PendingIntent.getBroadcast(
            c, recurReqCode(weekday), recurIntent(c, weekday, hour, minute),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Uses the same request code as scheduleRecurring, so this replaces that weekday's alarm
        // with its next occurrence.
        c.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextOccurrence(weekday, hour, minute), pi)
    }

    fun cancelRecurring(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java)
        // Probes all seven Calendar weekdays because the set that was scheduled is not stored
        // here.
        for (day in 1..7) {
            val pi = PendingIntent.getBroadcast(
                c, recurReqCode(day), Intent(c, ReminderReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pi != null) am.cancel(pi)
        }
    }

    /** Post an immediate confirmation that the drive auto-save worked. */
    fun notifyAutoSaved(c: Context, vehicleName: String) {
        ensureChannel(c)
        // The fixed id 42 makes a newer auto-save notification replace the previous one instead of
        // stacking.
        post(c, 42, LocaleUtil.wrap(c).getString(R.string.notif_saved_title),
            LocaleUtil.wrap(c).getString(R.string.notif_saved_body, vehicleName))
    }

    fun post(c: Context, id: Int, title: String, body: String) {
        ensureChannel(c)
        // Tapping the notification opens MainActivity, and setAutoCancel removes it on tap.
        val open = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // Any exception from notify is discarded, so a failed post shows nothing.
        runCatching { c.getSystemService(NotificationManager::class.java).notify(id, n) }
    }
}
