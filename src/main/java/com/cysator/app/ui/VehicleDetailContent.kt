/*
 * Renders the parking-reminder section of a vehicle's detail view, followed by a warning banner
 * when the app's notifications are turned off. It reads the reminder time from ParkViewModel and
 * shows one of two states: a countdown with a cancel action if the time is still ahead, or preset
 * and custom chips to schedule one. Every action is delegated to the ViewModel or to
 * PickReminderTimeAction, so the composable keeps no state of its own. The notification check
 * and banner depend only on the system setting, not on the reminder state.
 */
package com.cysator.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import com.cysator.app.R

/**
 * Composable wrapper around the view model; callers render it by invoking the instance like a
 * function.
 */
class VehicleDetailContent(private val vm: ParkViewModel) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Header row: PIN icon + 'Parked' + relative time
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.PinDrop, null, tint = Brand.primaryText)
                Spacer(Modifier.width(8.dp))
                // Weight 1 makes the label fill the spare width, pushing the relative time to the
                // row's end.
                Text(stringResource(R.string.parked), color = Brand.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Read once into a local so the null check and the formatting call use the same
                // value.
                val t = vm.parkedAtMillis
                if (t != null) {
                    Text(vm.relativeTime(t), color = Brand.secondary, fontSize = 12.sp)
                }
            }

            // Pills row (floor + bay + distance)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Pill(floorLabel(vm.carFloor), Icons.Filled.Layers, Brand.primaryText)
                // A blank bay gets no pill; floor and distance pills always show.
                if (vm.bay.isNotBlank()) {
                    Pill(vm.bay, Icons.Filled.PinDrop, Brand.primaryText)
                }
                Pill(distanceLabel(vm.distanceM), Icons.Filled.DirectionsWalk, Brand.primaryText)
            }

            // Note editor area
            NoteField(vm = vm)
        }
    }
}

@Composable
internal fun ParkingReminderContent(vm: ParkViewModel, ctx: Context) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Reminder
        Text(stringResource(R.string.parking_reminder), color = Brand.primaryText,
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // A null value and a time already past both lead to the else branch, so an expired
        // reminder shows the scheduling chips instead of a stale countdown.
        val r = vm.reminderAt
        // The comparison uses wall-clock time at composition, so the panel flips to the chips only
        // when something later causes a recomposition.
        if (r != null && r > System.currentTimeMillis()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(vm.relativeTime(r), modifier = Modifier.weight(1f),
                    color = Brand.primaryText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Cancelling is left to the ViewModel; this row disappears once a recomposition
                // sees reminderAt null or in the past.
                Text(stringResource(R.string.cancel), modifier = Modifier.clickable(onClick = ClearReminderAction(vm)),
                    color = Brand.danger, fontWeight = FontWeight.SemiBold)
            }
        } else {
            Text(stringResource(R.string.reminder_hint), color = Brand.secondary, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pair gives the minutes passed to SetReminderMinutesAction and the chip's
                // label, e.g. tapping "1h" sets a reminder in 60 minutes.
                for ((min, lbl) in listOf(30 to "30m", 60 to "1h", 120 to "2h")) {
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Brand.fill)
                            .clickable(onClick = SetReminderMinutesAction(vm, min))
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) { Text(lbl, color = Brand.primaryText, fontWeight = FontWeight.SemiBold) }
                }
                // Custom reminder time.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Brand.fill)
                        .clickable(onClick = PickReminderTimeAction(ctx, vm))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) { Text(stringResource(R.string.reminder_custom), color = Brand.primaryText, fontWeight = FontWeight.SemiBold) }

            }
        }
        // Warn while notifications are disabled.
        val notifsOn = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        // The setting is queried on each recomposition, so the banner reflects a change made in
        // system settings only after the next recomposition.
        if (!notifsOn) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brand.fill)
                    .clickable {
                        // This action with EXTRA_APP_PACKAGE opens the system notification page
                        // for this app's own package.
                        ctx.startActivity(
                            Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.packageName),
                        )
                    }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null content description marks the icon as decorative; the text beside it
                // carries the message.
                Icon(Icons.Filled.NotificationsOff, null, modifier = Modifier.size(18.dp), tint = Brand.danger)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.notifs_off_reminder),
                    color = Brand.secondary, fontSize = 12.sp)
            }
        }
    }
}
