/*
 * Draws the bold found-confirmation label. Tapping it runs HeroFoundClickAction, which receives
 * all four constructor values unchanged. The label uses the brand primary text colour and the
 * nunito font.
 */
package com.cysator.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cysator.app.R

internal class HeroFoundConfirmText(
  private val haptic: HapticFeedback,
  private val vm: ParkViewModel,
  private val ctx: Context,
  private val confirmFound: MutableState<Boolean>,
) : (@Composable () -> Unit) {
  @Composable
  override fun invoke() {
    val s = stringResource(R.string.found_confirm)
    Text(
      s,
      modifier = Modifier
        .clickable(
          onClick = HeroFoundClickAction(haptic, vm, ctx, confirmFound),
        )
        .padding(8.dp),
      color = Brand.primaryText,
      fontWeight = FontWeight.Bold,
      fontFamily = nunito
    )
  }
}
