/*
 * Boolean callback that copies each new switch value into the shared state and passes it to the
 * view model's background-detection setter.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

internal class BackgroundDetectionToggle(private val vm: ParkViewModel, private val value: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        value.value = v
        vm.setBackgroundDetection(v)
    }
}
