package com.cysator.app.ui

import android.graphics.Bitmap

class PhotoPickedAction(
    private val vm: ParkViewModel
) : (Bitmap) -> Unit {
    /**
     * premium is read when the photo arrives, not when the picker opened.
     */
    override fun invoke(it: Bitmap) = vm.attachPhoto(it, vm.premium)
}
