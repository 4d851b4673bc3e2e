package com.cysator.app.ui

class ApplySuggestedBayLambda(
    private val vm: com.cysator.app.ui.ParkViewModel
) : Function0<Unit> {
    /**
     * Holds no state; every call forwards straight to the view model.
     */
    public override fun invoke() = vm.applySuggestedBay()
}
