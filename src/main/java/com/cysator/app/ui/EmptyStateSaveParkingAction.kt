/*
 * Click handler that delegates straight to the view model's saveParkingHere.
 */
package com.cysator.app.ui

internal class EmptyStateSaveParkingAction(private val vm: ParkViewModel) : (() -> Unit) {
  override fun invoke() = vm.saveParkingHere()
}
