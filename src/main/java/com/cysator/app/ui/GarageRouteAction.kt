/*
 * Switches the view model's current route to the garage screen when invoked.
 */
package com.cysator.app.ui

internal class GarageRouteAction(private val vm: ParkViewModel) : () -> Unit {
    override fun invoke() {
        vm.route = ParkViewModel.Route.GARAGE
    }
}
