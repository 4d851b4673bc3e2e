package com.cysator.app.ui

import android.graphics.Bitmap

class PickPhotoAction(
    private val pickPhoto: ((Bitmap) -> Unit) -> Unit,
    private val vm: ParkViewModel
) : () -> Unit {
    /**
     * Each open passes a fresh callback that routes the bitmap to vm.
     */
    override fun invoke() = pickPhoto(PhotoPickedAction(vm))
}
