/*
 * Sets confirmFound to false, the same effect as HeroCancelDismissAction.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

internal class HeroDismissConfirmAction(
  private val confirmFound: MutableState<Boolean>,
) : (() -> Unit) {
  override fun invoke() { confirmFound.value = false }
}
