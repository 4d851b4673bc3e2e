/*
 * Draws a horizontally scrolling row of round color swatches, one per VehicleColor.palette entry,
 * tied to a shared MutableState holding a hex string. Tapping a swatch writes its hex into that
 * state, and on recomposition the swatch whose hex equals the state gets a thicker border and a
 * check mark.
 */
package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.cysator.app.data.VehicleColor
import com.cysator.app.data.colorFromHex

// 色選択パレット(横スクロールの色丸). 選択中の色に枠+チェック.
@Composable
internal fun ColumnScope.ColorSwatchRow(colorHex: MutableState<String>) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        VehicleColor.palette.forEach { c ->
            val sw = colorFromHex(c.hex) ?: Brand.fill
            // The check tint contrasts with the swatch: luminance above 0.6 (white, near 1.0)
            // gives a black check, and darker colors give a white one.
            val check = if (sw.luminance() > 0.6f) Color.Black else Color.White
            // Selection is an exact string match, so palette entries with the same hex would both
            // show as selected.
            Box(
                modifier = Modifier.size(34.dp).clip(CircleShape).background(sw)
                    .border(
                        if (colorHex.value == c.hex) 2.dp else 0.5.dp,
                        Brand.primaryText, CircleShape
                    )
                    .clickable(onClick = remember(c) { { colorHex.value = c.hex } }),
                contentAlignment = Alignment.Center
            ) {
                if (colorHex.value == c.hex) {
                    Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = check)
                }
            }
        }
    }
}
