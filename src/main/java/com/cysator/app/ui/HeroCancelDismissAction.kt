/*
 * Sets the shared confirmFound flag to false when cancel is tapped.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

internal class HeroCancelDismissAction(
  private val confirmFound: MutableState<Boolean>,
) : (() -> Unit) {
  override fun invoke() { confirmFound.value = false }
}
