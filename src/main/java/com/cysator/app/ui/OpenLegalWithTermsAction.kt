package com.cysator.app.ui

/** Opens the Legal screen with the terms section shown. */
internal class OpenLegalWithTermsAction(private val vm: ParkViewModel) : () -> Unit {
  override fun invoke() {
    vm.legalFrom = ParkViewModel.Route.SETTINGS
    vm.legalShowTerms = true
    // The route changes last, after both flags already hold.
    vm.route = ParkViewModel.Route.LEGAL
  }
}
