/*
 * Shows a titled section with the stored address and a walking-directions action for the view
 * model's saved coordinates. The address row appears only for a non-blank address. The action
 * button appears only when both coordinates exist; otherwise a hint text takes its place. The
 * button's click handler first targets the maps app and then retries with a web directions URL.
 */
package com.cysator.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import com.cysator.app.R

/**
 * Called like a function from a composition through invoke; vm is read again on every
 * recomposition, and ctx is used only to start activities.
 */
class VehicleDetailMapContent(
    private val vm: ParkViewModel,
    private val ctx: Context
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.on_the_map), color = Brand.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Null and whitespace-only addresses both become null here, so an address of "  "
            // hides the row.
            val addr = vm.address?.takeIf { it.isNotBlank() }
            if (addr != null) Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.PinDrop, null, Modifier.size(16.dp), tint = Brand.secondary); Spacer(Modifier.width(6.dp))
                Text(addr, color = Brand.secondary, fontSize = 14.sp)
            }
            // Copied into locals so the null check below smart-casts them; if either one is null,
            // the hint is shown instead of the button.
            val lat = vm.parkLat; val lon = vm.parkLon
            if (lat != null && lon != null) PrimaryButton(stringResource(R.string.directions_walk), Icons.Filled.DirectionsWalk) {
                // Walking navigation in the maps app, falling back to the browser when it is not available
                try { ctx.startActivity(Intent(Intent.ACTION_VIEW, "google.navigation:q=$lat,$lon&mode=w".toUri()).setPackage("com.google.android.apps.maps").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                catch (_: Exception) { ctx.startActivity(Intent(Intent.ACTION_VIEW, "https://www.google.com/maps/dir/?api=1&destination=$lat,$lon&travelmode=walking".toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            else Text(stringResource(R.string.no_gps_hint), color = Brand.secondary, fontSize = 13.sp)
        }
    }
}
