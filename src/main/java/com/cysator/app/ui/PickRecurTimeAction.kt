package com.cysator.app.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.runtime.MutableState
import com.cysator.app.data.Prefs

/**
 * Opens a TimePickerDialog for the recurrence time and, once picked, persists
 * and re-applies the recurrence.
 * @param ctx context used to show the dialog and persist the picked time
 */
internal class PickRecurTimeAction(
    private val ctx: Context,
    private val recurHour: MutableState<Int>,
    private val recurMinute: MutableState<Int>,
    private val recurOn: MutableState<Boolean>,
    private val recurDays: MutableState<Set<Int>>,
) : () -> Unit {
  override fun invoke() {
    // The dialog opens at the current recurrence time in 24-hour mode.
    TimePickerDialog(
        ctx,
        { _, h, m ->
          recurHour.value = h
          recurMinute.value = m
          // State is updated and persisted before applyRecur, so the re-applied schedule uses the
          // picked time.
          Prefs.setRecurTime(ctx, h, m)
          applyRecur(ctx, recurOn, recurDays, recurHour, recurMinute)
        },
        recurHour.value,
        recurMinute.value,
        true,
    )
        .show()
  }
}
