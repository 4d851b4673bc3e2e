/*
 * Shows guidance to the parked vehicle as a full-screen heads-up display on black, with no camera
 * feed. It reads all of its values from ParkViewModel on each recomposition: a title row with a
 * close button, a line saying there is no camera, a large arrow rotated by arrowAngle, the
 * distance, the floor difference and, while live guidance is unavailable, a hint. The composable
 * keeps no state of its own, and onClose, which the caller supplies, is its only way out.
 */
package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R

/** The AR view in its HUD-only form (no camera feed): arrow, distance and floor delta on black. */
@Composable
fun ARScreen(vm: ParkViewModel, onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color.Black).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width the close button leaves, which pushes the
            // button to the row's end.
            Text(stringResource(R.string.ar_view), color = Brand.primaryText, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, stringResource(R.string.close), tint = Brand.primaryText)
            }
        }
        Text(stringResource(R.string.ar_hud_only), color = Brand.secondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        // This spacer and the one at the bottom split the leftover height equally, so the arrow,
        // distance and floor lines sit centred in the space below the header text.
        Spacer(Modifier.weight(1f))
        // Math.toDegrees converts arrowAngle from radians to the degrees that rotate expects, so
        // 1.5708 turns the icon by 90°.
        Icon(Icons.Filled.Navigation, null,
            Modifier.size(200.dp).rotate(Math.toDegrees(vm.arrowAngle).toFloat()), tint = Brand.primaryText)
        // distanceLabel gives whole metres below 1000 and one-decimal kilometres above, so 86.4
        // becomes "86 m" and 1234 becomes "1.2 km", and the result goes into the meters_to string.
        Text(stringResource(R.string.meters_to, distanceLabel(vm.distanceM)),
            color = Brand.primaryText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(vm.floorDeltaText(), color = Brand.primaryText, fontSize = 17.sp)
        // The hint appears only when the view model reports no live guidance, and the arrow and
        // distance are still drawn in that case.
        if (vm.liveGuidanceUnavailable) {
            Text(stringResource(R.string.ar_no_signal_hint), color = Brand.secondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.weight(1f))
    }
}
