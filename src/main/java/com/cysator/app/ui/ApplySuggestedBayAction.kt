package com.cysator.app.ui

class ApplySuggestedBayAction(
    private val vm: ParkViewModel
) : () -> Unit {
    /**
     * Holds no state; every call forwards straight to the view model.
     */
    override fun invoke() = vm.applySuggestedBay()
}
