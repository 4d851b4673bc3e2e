/*
 * Callable that moves the view model to LEGAL, marking PAYWALL as origin and legalShowTerms false.
 */
package com.cysator.app.ui

class OpenLegalPrivacyAction(private val vm: ParkViewModel) : () -> Unit {
    override fun invoke() {
        vm.legalFrom = ParkViewModel.Route.PAYWALL
        vm.showPaywall = false
        vm.legalShowTerms = false
        vm.route = ParkViewModel.Route.LEGAL
    }
}
