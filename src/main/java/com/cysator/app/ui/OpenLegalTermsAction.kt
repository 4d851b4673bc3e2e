/*
 * Same state changes as OpenLegalPrivacyAction, except legalShowTerms is set true before switching
 * to LEGAL.
 */
package com.cysator.app.ui

class OpenLegalTermsAction(private val vm: ParkViewModel) : () -> Unit {
    override fun invoke() {
        vm.legalFrom = ParkViewModel.Route.PAYWALL
        vm.showPaywall = false
        vm.legalShowTerms = true
        vm.route = ParkViewModel.Route.LEGAL
    }
}
