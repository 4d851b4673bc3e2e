package com.cysator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
