/*
 * Lists the vehicles from ParkViewModel, ticks the active one, and lets the user select, edit,
 * delete or add a vehicle. Navigation works by assigning vm.route, and the back arrow goes to
 * HOME. Each row keeps its own flag for its delete-confirmation dialog, and deleteVehicle is
 * called only from that dialog's confirm button.
 */
package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R
import com.cysator.app.data.Vehicle

/** Garage: every vehicle with select / edit / delete, and the add button. */
@Composable
fun GarageScreen(vm: ParkViewModel) {
    ScreenScaffold(title = stringResource(R.string.garage), onBack = { vm.route = ParkViewModel.Route.HOME }) {
        // The premium tag appears only for premium users. The spacer below it is always drawn.
        if (vm.premium) {
            Text(stringResource(R.string.premium_tag), color = Brand.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        if (vm.vehicles.isEmpty()) {
            Text(stringResource(R.string.garage_empty), color = Brand.secondary, fontSize = 15.sp)
        } else {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface)) {
                // Rows are matched to the active vehicle by id, so no row is ticked when
                // activeVehicle is null. The rows are emitted without keys, so each row's
                // remembered dialog flag is tied to its position in the list.
                vm.vehicles.forEach { v -> GarageVehicleRow(vm, v, v.id == vm.activeVehicle?.id) }
            }
        }
        Spacer(Modifier.height(16.dp))
        PrimaryButton(stringResource(R.string.add_vehicle), Icons.Filled.Add, onClick = GarageAddVehicleAction(vm))
        Spacer(Modifier.height(24.dp))
    }
}

/** One vehicle: tap selects it; edit and delete (after the confirm dialog) at the end. */
@Composable
private fun GarageVehicleRow(vm: ParkViewModel, v: Vehicle, active: Boolean) {
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // A tap anywhere on the row selects the vehicle. The edit and delete icon buttons handle their
    // own taps, which do not select.
    Row(Modifier.fillMaxWidth().clickable(onClick = SelectVehicleAction(vm, v)).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        VehicleAvatar(v, size = 44)
        Column(Modifier.weight(1f)) {
            Text(v.displayName, color = Brand.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (v.subtitle.isNotBlank()) Text(v.subtitle, color = Brand.secondary, fontSize = 13.sp)
        }
        if (active) Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = Brand.success)
        IconButton(onClick = EditVehicleAction(vm, v)) {
            Icon(Icons.Filled.Edit, stringResource(R.string.edit), tint = Brand.secondary)
        }
        // DeleteConfirmAction receives only the row's flag, so the delete icon just opens the
        // dialog below.
        IconButton(onClick = DeleteConfirmAction(showDeleteConfirm)) {
            Icon(Icons.Filled.Delete, stringResource(R.string.delete), tint = Brand.danger)
        }
    }
    // The dialog is composed after the Row in the same function, so it reads this row's vehicle v
    // and its own flag.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text(stringResource(R.string.delete_vehicle_confirm_title)) },
            text = { Text(stringResource(R.string.delete_vehicle_confirm_msg, v.displayName)) },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirm.value = false; vm.deleteVehicle(v.id) }) {
                    Text(stringResource(R.string.delete), color = Brand.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm.value = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
