package com.cysator.app.ui

/**
 * Saves the parking spot here and navigates back to the home route.
 */
internal fun saveParkingAndGoHome(vm: ParkViewModel) {
    // Runs before the route change, so HOME appears only after saveParkingHere returns.
    vm.saveParkingHere()
    vm.route = ParkViewModel.Route.HOME
}
