/*
 * Click handler that sets the shared pickBrandState flag to true; it never resets it.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

 internal class PickBrandAction(private val pickBrandState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickBrandState.value = true
    }
}
