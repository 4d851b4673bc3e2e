/*
 * Draws the recurrence settings block from caller-owned MutableState holders; reading their values
 * here lets the composable recompose whenever the action objects change them. The switch, each
 * weekday chip and the time row receive those same holders, and only the switch's action also gets
 * the view model. The chips and time row are composed only while recurOn is true, and the hint is
 * always shown.
 */
package com.cysator.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventRepeat
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R
import java.util.Locale

/**
 * Recurrence settings: the enable switch, the weekday chips and time row
 * (shown only while enabled), and the hint text below.
 */
@Composable
fun RecurrenceSettingsContent(
    recurOn: MutableState<Boolean>,
    context: Context,
    vm: ParkViewModel,
    recurDays: MutableState<Set<Int>>,
    recurHour: MutableState<Int>,
    recurMinute: MutableState<Int>,
) {
    // The 12dp spacing applies between the header row, the chip row, the time row and the hint.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.EventRepeat,
                contentDescription = null,
                tint = Brand.primaryText,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the title take the leftover width, which pushes the switch to the
            // end of the row.
            Text(
                stringResource(R.string.recur_title),
                color = Brand.primaryText,
                modifier = Modifier.weight(1f),
            )
            // The toggle updates local state and Prefs, and re-applies the schedule.
            Switch(
                checked = recurOn.value,
                onCheckedChange = RecurToggle(context, vm, recurOn, recurDays, recurHour, recurMinute),
            )
        }
        // Turning the switch off removes the chips and time row but leaves recurDays, recurHour
        // and recurMinute untouched, so turning it back on shows the earlier selection.
        if (recurOn.value) {
            // One chip per day number 1..7; labels come from the comma-separated initials.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The string is split on commas with no trimming, so a space after a comma stays
                // in the label. If it yields fewer than seven parts, the missing days fall back to
                // "?" below.
                val syms = stringResource(R.string.weekday_initials).split(",")
                // Day numbers 1..7 are checked against recurDays, and label index d - 1 maps day 1
                // to the first initial.
                for (d in 1..7) {
                    val on = d in recurDays.value
                    // Seven 34dp chips with six 6dp gaps take 274dp of width, and they stay that
                    // size at any row width.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(if (on) Brand.primaryText else Brand.fill)
                            // Toggles by `on`, captured when the chip was composed, then persists
                            // and re-applies the schedule.
                            .clickable(onClick = ToggleRecurDayAction(on, d, context, recurDays, recurOn, recurHour, recurMinute)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The selected chip swaps colours, with a background-coloured label on a
                        // primaryText fill. For example, if the string splits into five parts,
                        // days 6 and 7 show "?".
                        Text(
                            syms.getOrElse(d - 1) { "?" },
                            color = if (on) Brand.background else Brand.secondary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            Row(
                // The dialog opens at the stored time in 24-hour mode; the picked time is persisted
                // and re-applied.
                modifier = Modifier.fillMaxWidth().clickable(onClick = PickRecurTimeAction(context, recurHour, recurMinute, recurOn, recurDays)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.time_label),
                    color = Brand.primaryText,
                    modifier = Modifier.weight(1f),
                )
                // Locale.US keeps ASCII digits whatever the device locale, and %02d pads each
                // field, so hour 7, minute 5 shows "07:05".
                Text(
                    String.format(Locale.US, "%02d:%02d", recurHour.value, recurMinute.value),
                    color = Brand.secondary,
                )
            }
        }
        // The hint stays outside the recurOn check, so it shows whether or not recurrence is on.
        Text(
            stringResource(R.string.recur_hint),
            color = Brand.secondary,
            fontSize = 12.sp,
        )
    }
}
