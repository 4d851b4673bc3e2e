package com.cysator.app.ui

import androidx.compose.runtime.MutableState

// Closes the full-size spot photo.
internal class SpotPhotoDismissAction(private val full: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only ever sets false, so repeated calls keep the photo closed.
        full.value = false
    }
}
