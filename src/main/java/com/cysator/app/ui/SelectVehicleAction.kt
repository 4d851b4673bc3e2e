/*
 * Click handler that makes the given vehicle active in the view model by its id.
 */
package com.cysator.app.ui

import com.cysator.app.data.Vehicle

class SelectVehicleAction(
    private val vm: ParkViewModel,
    private val v: Vehicle
) : () -> Unit {
    override fun invoke() {
        vm.setActiveVehicle(v.id)
    }
}
