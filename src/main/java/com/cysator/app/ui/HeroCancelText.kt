/*
 * Draws the clickable cancel label beside the found confirmation. Tapping it runs
 * HeroCancelDismissAction, which sets confirmFound back to false. Clickable comes before padding,
 * so the 8 dp padding counts as part of the tap area.
 */
package com.cysator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cysator.app.R

internal class HeroCancelText(
  private val confirmFound: MutableState<Boolean>,
) : (@Composable () -> Unit) {
  @Composable
  override fun invoke() {
    val s = stringResource(R.string.cancel)
    // remember has no key, so the dismiss action is built once and keeps the first confirmFound
    // passed in across recompositions.
    Text(
      s,
      modifier = Modifier
        .clickable(
          onClick = remember { HeroCancelDismissAction(confirmFound) },
        )
        .padding(8.dp),
      color = Brand.secondary,
      fontFamily = nunito
    )
  }
}
