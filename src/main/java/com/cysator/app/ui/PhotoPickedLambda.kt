package com.cysator.app.ui

class PhotoPickedLambda(
    private val vm: com.cysator.app.ui.ParkViewModel
) : Function1<@ParameterName(name = "it") android.graphics.Bitmap, Unit> {
    /**
     * premium is read when the photo arrives, not when the picker opened.
     */
    public override fun invoke(it: android.graphics.Bitmap) = vm.attachPhoto(it, vm.premium)
}
