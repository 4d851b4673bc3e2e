package com.cysator.app.ui

import androidx.compose.runtime.MutableState

// Closes the full-size spot photo.
internal class SpotPhotoCloseAction(private val full: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Writes the state passed in, so its owner sees the photo close.
        full.value = false
    }
}
