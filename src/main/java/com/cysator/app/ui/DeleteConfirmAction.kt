/*
 * Click handler that sets the shared flag asking the UI to show delete confirmation.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

class DeleteConfirmAction(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = true
    }
}
