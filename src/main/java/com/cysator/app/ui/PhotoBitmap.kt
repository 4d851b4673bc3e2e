package com.cysator.app.ui

import android.content.Context
import android.graphics.Bitmap

import com.cysator.app.data.ParkingRecord
import com.cysator.app.data.Prefs

/**
 * Loads the photo saved with a parking record.
 */
internal fun loadPhotoBitmap(context: Context, record: ParkingRecord): Bitmap? =
    Prefs.loadPhoto(context, record.photoFileName)
