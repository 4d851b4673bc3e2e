package com.cysator.app.ui

import androidx.compose.runtime.MutableState
import com.cysator.app.data.Vehicle

// Saves the edited vehicle with the trimmed plate (blank becomes null) and returns home.
 internal class AddEditVehicleSaveAction(private val preview: Vehicle, private val existing: Vehicle?, private val vm: ParkViewModel, private val plateState: MutableState<String>) : () -> Unit {
    /**
     * Only the plate comes from the field; every other value is taken from preview as it stands.
     */
    override fun invoke() {
        val v = preview.copy(
            plate = plateState.value.trim().ifBlank { null },
        )
        // A null existing means add mode; otherwise the same vehicle is passed to updateVehicle.
        if (existing == null) {
            vm.addVehicle(v)
        } else {
            vm.updateVehicle(v)
        }
        vm.route = ParkViewModel.Route.HOME
    }
}
