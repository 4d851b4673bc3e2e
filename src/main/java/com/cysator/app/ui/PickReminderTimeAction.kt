/*
 * Opens a 24-hour time picker preset to the current hour and minute, converts the chosen time to
 * epoch milliseconds at its next occurrence, and passes that to vm.setReminder.
 */
package com.cysator.app.ui

import android.app.TimePickerDialog
import android.content.Context
import com.cysator.app.R
import java.util.Calendar

class PickReminderTimeAction(private val ctx: Context, private val vm: ParkViewModel) : () -> Unit {
    override fun invoke() {
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        // Seconds are zeroed, so picking 14:30 at 14:30:20 lands before now and moves the reminder
        // to tomorrow.
        TimePickerDialog(ctx, R.style.Theme_CysaTor_TimePicker, { _, h, m ->
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, h)
                set(Calendar.MINUTE, m)
                set(Calendar.SECOND, 0)
            }
            // A time that has already passed today means the same time tomorrow
            if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_MONTH, 1)
            vm.setReminder(cal.timeInMillis)
        }, hour, minute, true).show()
    }
}
