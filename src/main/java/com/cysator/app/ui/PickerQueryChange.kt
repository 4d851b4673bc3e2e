/*
 * Text-change callback that copies each new input into the shared query state.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

class PickerQueryChange(
    private val query: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
