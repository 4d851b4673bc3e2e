package com.cysator.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

/** 車両写真追加(pickPhotoを起動し、選ばれた写真を保存する) */
internal fun vehiclePhotoPicker(pickPhoto: ((Bitmap) -> Unit) -> Unit, ctx: Context, vehicleId: String, photoName: MutableState<String?>): () -> Unit = {
    pickPhoto(vehiclePhotoSaver(ctx, vehicleId, photoName))
}
