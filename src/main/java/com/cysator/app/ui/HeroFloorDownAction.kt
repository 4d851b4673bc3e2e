/*
 * Moves one floor down via setFloor(carFloor - 1), so floor 2 becomes 1.
 */
package com.cysator.app.ui

internal class HeroFloorDownAction(private val vm: ParkViewModel) : (() -> Unit) {
  override fun invoke() { vm.setFloor(vm.carFloor - 1) }
}
