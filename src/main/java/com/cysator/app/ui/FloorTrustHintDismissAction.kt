/*
 * Sets the shared showHow flag to false, so composables reading it stop showing.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState

internal class FloorTrustHintDismissAction(
  private val showHow: MutableState<Boolean>,
) : (() -> Unit) {
  override fun invoke() { showHow.value = false }
}
