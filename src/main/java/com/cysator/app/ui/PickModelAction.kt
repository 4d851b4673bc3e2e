/*
 * Click handler that sets the shared pickModelState flag to true; it never resets it.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

 internal class PickModelAction(private val pickModelState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickModelState.value = true
    }
}
