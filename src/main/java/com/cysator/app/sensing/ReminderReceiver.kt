package com.cysator.app.sensing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cysator.app.R
import com.cysator.app.data.LocaleUtil

// Posts the reminder notification and re-arms recurring alerts.
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // When title or body is missing, localised default strings are used instead.
        val title = intent.getStringExtra("title") ?: LocaleUtil.wrap(context).getString(R.string.notif_reminder_title)
        val body = intent.getStringExtra("body") ?: LocaleUtil.wrap(context).getString(R.string.notif_reminder_default_body)
        // Intents without notif_id all share the default id, so each such notification replaces
        // the last.
        val id = intent.getIntExtra("notif_id", 7)
        // The notification is posted first. Re-arming below happens only for a positive recur_day,
        // and hour and minute default to 8:00.
        Reminders.post(context, id, title, body)
        // Re-arm the next occurrence of a recurring weekly alert so it keeps repeating.
        intent.getIntExtra("recur_day", -1).takeIf { it > 0 }?.let { d ->
            Reminders.rearmRecurring(
                context, d,
                intent.getIntExtra("recur_hour", 8),
                intent.getIntExtra("recur_min", 0)
            )
        }
    }
}
