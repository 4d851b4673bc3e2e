package com.cysator.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cysator.app.data.Prefs

/** Toggles one day of the week in the recurrence schedule, persists it, and
 *  re-applies the recurrence. */
internal class ToggleRecurDayAction(
    private val on: Boolean,
    private val d: Int,
    private val ctx: Context,
    private val recurDays: MutableState<Set<Int>>,
    private val recurOn: MutableState<Boolean>,
    private val recurHour: MutableState<Int>,
    private val recurMinute: MutableState<Int>,
) : () -> Unit {
  override fun invoke() {
    // `on` means the day is currently selected, so the tap removes it. Otherwise it adds it, and
    // the set keeps it from appearing twice.
    recurDays.value = if (on) recurDays.value - d else recurDays.value + d
    // Stored sorted and comma-joined, e.g. {5,1,3} becomes "1,3,5". An empty set is stored as an
    // empty string.
    Prefs.setRecurDays(ctx, recurDays.value.sorted().joinToString(","))
    applyRecur(ctx, recurOn, recurDays, recurHour, recurMinute)
  }
}
