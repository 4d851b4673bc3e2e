/*
 * Renders a tappable rounded row inside a lazy list item. The row tells the user how many history
 * entries are hidden and points them to premium. Because `invoke` is an extension on
 * `LazyItemScope`, it can only be called from within a lazy list item block. Tapping the row does
 * nothing but set `model.route` to `PAYWALL`. Any navigation that follows comes from whatever
 * observes that route.
 */
package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cysator.app.R

/**
 * `hidden` is used only as the format argument of `more_history`, so the shown count is exactly
 * the value given here.
 */
internal class HiddenPremiumItem(private val model: ParkViewModel, private val hidden: Int) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Modifier order matters here. `clip` comes before `background` so the fill follows the
        // rounded corners. `clickable` comes before `padding` so the whole padded area responds to
        // taps.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(Brand.surface)
                .clickable { model.route = ParkViewModel.Route.PAYWALL }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The icon is decorative, so the text below supplies the accessible meaning.
            Icon(
                Icons.Filled.WorkspacePremium,
                contentDescription = null,
                tint = Brand.primaryText
            )
            Spacer(Modifier.width(12.dp))
            // `weight(1f)` lets the text column take all width left after the icon and spacer.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    stringResource(R.string.more_history, hidden),
                    color = Brand.primaryText,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    stringResource(R.string.unlock_premium),
                    color = Brand.secondary,
                    fontSize = 12.sp
                )
            }
        }
    }
}
