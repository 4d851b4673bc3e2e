package com.cysator.app.ui

class PickPhotoLambda(
    private val pickPhoto: ((android.graphics.Bitmap) -> Unit) -> Unit,
    private val vm: com.cysator.app.ui.ParkViewModel
) : Function0<Unit> {
    /**
     * Each open passes a fresh callback that routes the bitmap to vm.
     */
    public override fun invoke() = pickPhoto(PhotoPickedLambda(vm))
}
