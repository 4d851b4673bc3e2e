/*
 * Passes the current carFloor back to setFloor unchanged, so floor 3 stays 3.
 */
package com.cysator.app.ui

internal class HeroFloorSetAction(private val vm: ParkViewModel) : (() -> Unit) {
  override fun invoke() { vm.setFloor(vm.carFloor) }
}
