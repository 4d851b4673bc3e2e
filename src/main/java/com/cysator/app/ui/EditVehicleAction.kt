/*
 * Click handler that marks the given vehicle as being edited, then switches the view model's route
 * to the edit screen.
 */
package com.cysator.app.ui

import com.cysator.app.data.Vehicle

class EditVehicleAction(
    private val vm: ParkViewModel,
    private val v: Vehicle
) : () -> Unit {
    override fun invoke() {
        vm.editingVehicle = v
        vm.route = ParkViewModel.Route.EDIT_VEHICLE
    }
}
