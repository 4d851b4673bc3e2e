package com.cysator.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.cysator.app.data.Prefs

/** 選択した車両写真をPrefsで保存し、そのファイル名をphotoNameに設定する */
internal fun vehiclePhotoSaver(ctx: Context, vehicleId: String, photoName: MutableState<String?>): (Bitmap) -> Unit = { bmp ->
    photoName.value = Prefs.savePhoto(ctx, bmp, "vehicle-$vehicleId.jpg")
}
