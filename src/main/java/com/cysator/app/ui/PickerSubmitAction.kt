/*
 * Submit handler that passes the current query, stripped of surrounding whitespace, to onPick.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

class PickerSubmitAction(
    private val onPick: (String) -> Unit,
    private val query: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onPick(query.value.trim())
    }
}
