/*
 * Keyboard action that first commits the parking entry through the view model, then clears focus.
 */
package com.cysator.app.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

internal class BayKeyboardAction(private val model: ParkViewModel, private val manager: FocusManager) {
    operator fun invoke(scope: KeyboardActionScope) { model.commitParking(); manager.clearFocus() }
}
