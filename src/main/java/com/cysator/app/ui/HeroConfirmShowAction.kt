/*
 * Sets the shared confirmFound flag to true, the reverse of the dismiss actions.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

internal class HeroConfirmShowAction(
  private val confirmFound: MutableState<Boolean>,
) : (() -> Unit) {
  override fun invoke() { confirmFound.value = true }
}
