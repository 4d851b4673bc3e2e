/*
 * Routes an add-vehicle tap to the add screen when the view model allows another vehicle,
 * otherwise to the paywall.
 */
package com.cysator.app.ui

class GarageAddVehicleAction(
    private val vm: ParkViewModel
) : () -> Unit {
    override fun invoke() {
        if (vm.canAddVehicle()) {
            // Clears any vehicle left over from an earlier edit.
            vm.editingVehicle = null
            vm.route = ParkViewModel.Route.ADD_VEHICLE
        } else {
            vm.route = ParkViewModel.Route.PAYWALL
        }
    }
}
