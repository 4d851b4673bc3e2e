package com.cysator.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cysator.app.data.Prefs

/** Handles toggling recurring reminders on/off: persists the flag, asks for the notification
 * permission when turning on, and re-applies the recurring reminder. */
internal class RecurToggle(
    private val ctx: Context,
    private val vm: ParkViewModel,
    private val recurOn: MutableState<Boolean>,
    private val recurDays: MutableState<Set<Int>>,
    private val recurHour: MutableState<Int>,
    private val recurMinute: MutableState<Int>,
) : (Boolean) -> Unit {
    /**
     * State and prefs are set before applyRecur, which reads them. Turning off skips the
     * permission request but still re-applies.
     */
    override fun invoke(on: Boolean) {
        recurOn.value = on; Prefs.setRecurEnabled(ctx, on)
        if (on) vm.askNotifPermission = true
        applyRecur(ctx, recurOn, recurDays, recurHour, recurMinute)
    }
}
