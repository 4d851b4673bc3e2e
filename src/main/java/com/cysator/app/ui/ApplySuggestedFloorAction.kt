/*
 * Wraps vm.applySuggestedFloor as a no-argument function usable as a click handler.
 */
package com.cysator.app.ui

class ApplySuggestedFloorAction(
    private val vm: ParkViewModel,
) : () -> Unit {
    override operator fun invoke() {
        vm.applySuggestedFloor()
    }
}
