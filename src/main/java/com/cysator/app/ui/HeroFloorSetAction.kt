package com.cysator.app.ui

/**
 * Copies carFloor into floor unchanged.
 */
private class HeroFloorSetAction(private val vm: ParkViewModel) : (() -> Unit) {
  override fun invoke() { vm.floor = vm.carFloor }
}
