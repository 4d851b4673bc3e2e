/*
 * Confirms the car was found. It closes the confirmation, gives a long-press haptic pulse, clears
 * the saved parking in the view model, then shows a short toast.
 */
package com.cysator.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.cysator.app.R

internal class HeroFoundClickAction(
  private val haptic: HapticFeedback,
  private val vm: ParkViewModel,
  private val ctx: Context,
  private val confirmFound: MutableState<Boolean>,
) : (() -> Unit) {
  override fun invoke() {
    confirmFound.value = false
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    vm.clearParking()
    // The toast text is read through ctx, so it comes from that context's resources and locale.
    Toast.makeText(ctx, ctx.getString(R.string.spot_cleared), Toast.LENGTH_SHORT).show()
  }
}
