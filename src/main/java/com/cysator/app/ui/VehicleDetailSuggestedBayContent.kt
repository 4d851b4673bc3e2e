/*
 * Draws one row with a scan icon, a text naming the suggested bay, and a round "use" button whose
 * click runs an ApplySuggestedBayAction built from the same view model.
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
import androidx.compose.material.icons.filled.DocumentScanner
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

class VehicleDetailSuggestedBayContent(
    private val suggested: String,
    private val vm: ParkViewModel,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null description makes the icon decorative, so accessibility services skip it and
            // read the text instead.
            Icon(Icons.Filled.DocumentScanner, contentDescription = null, tint = Brand.primaryText)
            Spacer(Modifier.width(12.dp))
            Text(
                stringResource(R.string.bay_detected, suggested),
                color = Brand.primaryText, fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .clip(CircleShape).background(Brand.primaryText)
                    .clickable(onClick = ApplySuggestedBayAction(vm))
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                // The button label uses the on-primary color against the primary-text fill.
                Text(stringResource(R.string.use_action),
                    color = Brand.onPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
