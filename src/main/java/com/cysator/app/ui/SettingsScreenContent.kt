/*
 * Builds a support section of settings: a small bold heading followed by four tappable rows, all
 * with the same layout of leading icon, gap, stretching label and trailing chevron. The first row
 * changes the view model's route to DIAGNOSTICS. The other three call the rateApp, sendFeedback
 * and suggestFeatureThe Context extensions on the passed context.
 */
package com.cysator.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R

@Composable
fun SettingsScreenContent(vm: ParkViewModel, context: Context) {
    // spacedBy puts a 14dp gap between adjacent children only, so there is none above the heading
    // or below the last row.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(stringResource(R.string.support), color = Brand.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // clickable is applied to the whole Row, so a tap on the icon, label or chevron counts.
        // This row changes screen state through the view model, not through the context.
        Row(Modifier.clickable(onClick = { vm.route = ParkViewModel.Route.DIAGNOSTICS }), verticalAlignment = Alignment.CenterVertically) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // read the label text instead.
            Icon(Icons.Default.Build, null, modifier = Modifier.size(20.dp), tint = Brand.primaryText)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the label all width left after the fixed-size icons, which pushes
            // the chevron to the row's end.
            Text(stringResource(R.string.diagnostics), color = Brand.primaryText, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ChevronRight, null, tint = Brand.secondary)
        }
        // Hands the action to the Context extension rateApp.
        Row(Modifier.clickable(onClick = { context.rateApp() }), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Star, null, modifier = Modifier.size(20.dp), tint = Brand.primaryText)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.rate_app), color = Brand.primaryText, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ChevronRight, null, tint = Brand.secondary)
        }
        // Hands the action to sendFeedback on the same context.
        Row(Modifier.clickable(onClick = { context.sendFeedback() }), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Email, null, modifier = Modifier.size(20.dp), tint = Brand.primaryText)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.send_feedback), color = Brand.primaryText, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ChevronRight, null, tint = Brand.secondary)
        }
        // The last row repeats the same layout and calls suggestFeature.
        Row(Modifier.clickable(onClick = { context.suggestFeature() }), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Lightbulb, null, modifier = Modifier.size(20.dp), tint = Brand.primaryText)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.suggest_feature), color = Brand.primaryText, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ChevronRight, null, tint = Brand.secondary)
        }
    }
}
