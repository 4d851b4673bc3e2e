/*
 * Starts adding a vehicle: clears editingVehicle, then routes to ADD_VEHICLE.
 */
package com.cysator.app.ui

internal class EmptyStateAddVehicleAction(private val vm: ParkViewModel) : (() -> Unit) {
  override fun invoke() {
    vm.editingVehicle = null
    vm.route = ParkViewModel.Route.ADD_VEHICLE
  }
}
