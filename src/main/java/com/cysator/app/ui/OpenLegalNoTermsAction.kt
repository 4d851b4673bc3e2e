package com.cysator.app.ui

/** Opens the Legal screen without the terms section. */
internal class OpenLegalNoTermsAction(private val vm: ParkViewModel) : () -> Unit {
  override fun invoke() {
    vm.legalFrom = ParkViewModel.Route.SETTINGS
    vm.legalShowTerms = false
    // The route changes last, after both flags already hold.
    vm.route = ParkViewModel.Route.LEGAL
  }
}
