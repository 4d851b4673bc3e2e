/*
 * Moves one floor up via setFloor(carFloor + 1), so floor -1 becomes 0.
 */
package com.cysator.app.ui

internal class HeroFloorUpAction(private val vm: ParkViewModel) : (() -> Unit) {
  override fun invoke() { vm.setFloor(vm.carFloor + 1) }
}
