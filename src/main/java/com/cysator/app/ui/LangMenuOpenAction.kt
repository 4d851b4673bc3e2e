/*
 * A click callback that opens the language menu by setting langMenu true.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

internal class LangMenuOpenAction(private val langMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        langMenu.value = true
    }
}
