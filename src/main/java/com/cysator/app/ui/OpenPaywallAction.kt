/*
 * Callable that only sets the view model's route to PAYWALL.
 */
package com.cysator.app.ui

class OpenPaywallAction(private val vm: ParkViewModel) : () -> Unit {
    override fun invoke() {
        vm.route = ParkViewModel.Route.PAYWALL
    }
}
