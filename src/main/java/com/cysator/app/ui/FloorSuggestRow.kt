/*
 * Displays a suggested floor number as a compact row whose text is built by formatting
 * floorSuggest through floorLabel into the floor_detected string resource. The view model is used
 * only to build the click handler for the trailing button, so tapping that button is this row's
 * only link to app state.
 */
package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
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

@Composable
internal fun FloorSuggestRow(floorSuggest: Int, vm: ParkViewModel) {
    // Row showing the suggested floor with a pill-shaped "Use" action.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null content description means accessibility services skip the icon and rely on the
        // adjacent text instead.
        Icon(Icons.Filled.Layers, null, tint = Brand.primaryText)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this text all the leftover width, which keeps the button pinned to the
        // trailing edge.
        Text(
            stringResource(R.string.floor_detected, floorLabel(floorSuggest)),
            color = Brand.primaryText,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        // Modifier order matters here: clip comes before background so the fill is circular, and
        // clickable comes before padding so the padding is part of the tap area.
        Box(
            Modifier.clip(CircleShape).background(Brand.primaryText)
                .clickable(onClick = ApplySuggestedFloorAction(vm))
                .padding(horizontal = 14.dp, vertical = 7.dp),
        ) {
            Text(
                stringResource(R.string.use_action),
                color = Brand.onPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
