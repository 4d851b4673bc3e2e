/*
 * Builds a row that shows the car's floor from the ParkViewModel, with minus and plus buttons on
 * either side. Each tap is passed to its own action object built around the same model. The row
 * reads the label text and colour from the model every time it composes.
 */
package com.cysator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The hero row: minus — floor — plus. The floor label is only tappable
// while the floor is not known yet.
internal class HeroRowContent(private val model: ParkViewModel) {
    @Composable operator fun invoke() = Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The 44 dp box gives a bigger tap area than the 26 dp icon inside it, and taps go to
        // HeroFloorDownAction.
        Box(Modifier.size(44.dp).clickable(onClick = HeroFloorDownAction(model)), Alignment.Center) {
            Icon(Icons.Filled.RemoveCircle, "minus", Modifier.size(26.dp), tint = Brand.secondary)
        }
        // The colour follows floorKnown, the same flag that controls whether the label can be
        // tapped. The label uses primaryText once the floor is set, and otherwise the secondary
        // colour the icons use.
        Text(floorLabel(model.carFloor),
            modifier = Modifier.clickable(enabled = !model.floorKnown, onClick = HeroFloorSetAction(model)),
            color = if (model.floorKnown) Brand.primaryText else Brand.secondary,
            fontSize = 40.sp, fontWeight = FontWeight.Bold)
        // Same as the minus box, but taps go to HeroFloorUpAction.
        Box(Modifier.size(44.dp).clickable(onClick = HeroFloorUpAction(model)), Alignment.Center) {
            Icon(Icons.Filled.AddCircle, "plus", Modifier.size(26.dp), tint = Brand.secondary)
        }
    }
}
