/*
 * Guides the user back to the parked vehicle, recomposing from ParkViewModel state: a heading that
 * switches to "arrived", an arrow rotated by arrowAngle, the distance, the floor difference, a
 * barometric floor span, the accuracy, conditional hints, a breadcrumb map and action buttons. A
 * LaunchedEffect keyed on phase calls ensureLiveGuidance every second while the phase is
 * NAVIGATING. The found_it button appears only in ARRIVED, while the AR view and Stop buttons are
 * always shown.
 */
package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R
import com.cysator.app.data.Prefs
import com.cysator.app.data.VehicleCategory
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Return guidance: arrow, distance, floors and hints while NAVIGATING; found_it once ARRIVED. */
@Composable
fun FindCarScreen(vm: ParkViewModel) {
    val ctx = LocalContext.current
    val arrived = vm.phase == ParkViewModel.Phase.ARRIVED
    // Re-arms live guidance once a second while navigating.
    LaunchedEffect(vm.phase) {
        while (vm.phase == ParkViewModel.Phase.NAVIGATING) {
            vm.ensureLiveGuidance()
            delay(1000)
        }
    }
    val noun = stringResource(
        when (vm.activeVehicle?.category ?: VehicleCategory.CAR) {
            VehicleCategory.CAR -> R.string.noun_car
            VehicleCategory.MOTORBIKE -> R.string.noun_motorbike
            VehicleCategory.BICYCLE -> R.string.noun_bicycle
            VehicleCategory.ITEM -> R.string.noun_item
        }
    )
    Column(
        Modifier.fillMaxSize().background(Brand.background).verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // While navigating, the heading is two strings joined by a space: walk_to followed by
        // to_your with the vehicle noun filled in.
        Text(if (arrived) stringResource(R.string.arrived) else stringResource(R.string.walk_to) + " " + stringResource(R.string.to_your, noun),
            color = Brand.primaryText, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Icon(Icons.Filled.Navigation, null,
            Modifier.size(160.dp).rotate(Math.toDegrees(vm.arrowAngle).toFloat()), tint = Brand.primaryText)
        Text(stringResource(R.string.meters_to, distanceLabel(vm.distanceM)),
            color = Brand.primaryText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(vm.floorDeltaText(), color = Brand.primaryText, fontSize = 17.sp)
        // When carFloorSpan is null, no barometric line is shown at all, and span.floors is put
        // into the chosen string.
        vm.carFloorSpan()?.let { span ->
            Text(
                when {
                    // direction > 0: you are above the anchor, so the vehicle is below you.
                    span.direction > 0 -> stringResource(R.string.baro_floors_below, span.floors)
                    span.direction < 0 -> stringResource(R.string.baro_floors_above, span.floors)
                    else -> stringResource(R.string.baro_same_floor)
                },
                color = Brand.secondary, fontSize = 14.sp,
            )
        }
        // An accuracy of 0 or less hides the line. Otherwise it is rounded to whole metres, so 7.6
        // is shown as 8.
        if (vm.accuracyM > 0) {
            Text(stringResource(R.string.accuracy_m, vm.accuracyM.roundToInt()), color = Brand.secondary, fontSize = 13.sp)
        }
        if (!arrived) Text(stringResource(R.string.follow_arrow), color = Brand.secondary, fontSize = 14.sp)
        if (vm.compassNeedsCalibration) FindHint(stringResource(R.string.compass_calibrate))
        if (vm.compassMissing) FindHint(stringResource(R.string.compass_unavailable))
        if (vm.liveGuidanceUnavailable) FindHint(stringResource(R.string.no_gps_hint))
        if (!vm.floorTrackingAvailable) FindHint(stringResource(R.string.floor_unavailable))
        // One of these two hints is always shown: find_ready_gps when a parking latitude was
        // stored, find_ready_indoor when it was not.
        FindHint(stringResource(if (vm.parkLat != null) R.string.find_ready_gps else R.string.find_ready_indoor))
        // The breadcrumb map is drawn only when there are path points, and it gets a fixed 180dp
        // height inside the scrolling column.
        if (vm.pathPoints.isNotEmpty()) {
            BreadcrumbMap(vm.pathPoints, Modifier.fillMaxWidth().height(180.dp))
        }
        Spacer(Modifier.height(6.dp))
        if (arrived) {
            PrimaryButton(stringResource(R.string.found_it), Icons.Filled.CheckCircle) { vm.clearParking() }
        }
        PrimaryButton(stringResource(R.string.ar_view), Icons.Filled.ViewInAr) { vm.showAR = true }
        PrimaryButton(stringResource(R.string.stop), Icons.Filled.Close) { vm.stopNavigating() }
        // The preference is read again on each recomposition. The debug line shows the heading
        // rounded to whole degrees.
        if (Prefs.debugOverlay(ctx)) {
            Text("heading ${vm.debugHeadingDeg.roundToInt()}°", color = Brand.secondary, fontSize = 11.sp)
        }
    }
}

@Composable
private fun FindHint(text: String) {
    Text(text, color = Brand.secondary, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
}
