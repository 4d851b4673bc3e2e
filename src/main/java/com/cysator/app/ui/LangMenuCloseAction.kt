/*
 * A click callback that hides the language menu by setting langMenu false.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

internal class LangMenuCloseAction(private val langMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        langMenu.value = false
    }
}
