/*
 * Builds the diagnostics screen from three cards of rows: runtime permission checks, sensors
 * reported by the SensorManager, and readiness flags read from ParkViewModel. Each row receives a
 * Pair of DiagState and label, built inline or by permState, and DiagRow turns the state into an
 * icon and tint. Tapping the footer five times shows BaroDebugSection, which samples the view
 * model's pressure fields once a second into an in-memory log that can be shared as plain text or
 * cleared. Going back is done by assigning vm.route rather than by a navigation call.
 */
package com.cysator.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.cysator.app.R
import com.cysator.app.data.Prefs
import kotlinx.coroutines.delay

/** Diagnostics: permission, sensor and status checks. */
@Composable
fun DiagnosticsScreen(vm: ParkViewModel) {
    val ctx = LocalContext.current
    // The safe cast gives null if the service is missing; every sensor check below then uses sm?.
    // and reports the sensor as absent instead of throwing.
    val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    // Labels resolved once here (this is @Composable) and threaded into the
    // permState() helpers below, which are plain functions and cannot call
    // stringResource() themselves.
    val granted = stringResource(R.string.diag_granted)
    val notGranted = stringResource(R.string.diag_not_granted)
    val available = stringResource(R.string.diag_available)
    val unavailable = stringResource(R.string.diag_unavailable)

    ScreenScaffold(title = stringResource(R.string.diagnostics), onBack = { vm.route = ParkViewModel.Route.SETTINGS }) {
        Spacer(Modifier.height(4.dp))
        DiagSection(stringResource(R.string.diag_permissions)) {
            DiagRow(stringResource(R.string.perm_location), permState(ctx, Manifest.permission.ACCESS_FINE_LOCATION, granted, notGranted))
            // Activity recognition became a runtime permission in Android 10 (Q), so older devices
            // show OK with the not-applicable label.
            DiagRow(stringResource(R.string.perm_activity), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permState(ctx, Manifest.permission.ACTIVITY_RECOGNITION, granted, notGranted)
            } else DiagState.OK to stringResource(R.string.diag_na))
            DiagRow(stringResource(R.string.diag_camera), permState(ctx, Manifest.permission.CAMERA, granted, notGranted))
            // POST_NOTIFICATIONS only exists from Android 13 (TIRAMISU); older devices report OK
            // with the granted label because no runtime grant applies there.
            DiagRow(stringResource(R.string.diag_notifications),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    permState(ctx, Manifest.permission.POST_NOTIFICATIONS, granted, notGranted)
                else DiagState.OK to granted)
        }
        DiagSection(stringResource(R.string.diag_sensors)) {
            // A missing barometer is only a warning, while a missing accelerometer on the next row
            // is BAD, so the three sensors carry different severities.
            DiagRow(stringResource(R.string.diag_barometer), if (sm?.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) DiagState.OK to available else DiagState.WARN to stringResource(R.string.diag_not_on_device))
            DiagRow(stringResource(R.string.diag_accelerometer), if (sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) DiagState.OK to available else DiagState.BAD to unavailable)
            // The compass counts as present if either the rotation vector or the magnetic field
            // sensor exists; only when both are missing does the row show WARN.
            val hasCompass = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null || sm?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
            DiagRow(stringResource(R.string.diag_compass), if (hasCompass) DiagState.OK to available else DiagState.WARN to unavailable)
        }
        DiagSection(stringResource(R.string.diag_status)) {
            // Ready requires both view model flags to be true, and one false flag gives WARN.
            // These flags come from vm, not from the permState checks above, so the two sections
            // can show different results.
            DiagRow(stringResource(R.string.diag_autopark), if (vm.locationGranted && vm.activityGranted) DiagState.OK to stringResource(R.string.diag_ready) else DiagState.WARN to stringResource(R.string.diag_needs_perm))
            // Only parkLat being non-null decides this row.
            DiagRow(stringResource(R.string.diag_gps_pin), if (vm.parkLat != null) DiagState.OK to stringResource(R.string.diag_yes) else DiagState.WARN to stringResource(R.string.diag_no))
        }
        // Hidden debug toggle: tapping the footer 5 times reveals the barometer
        // trace below and sets Prefs.debugOverlay=true.
        var footerTaps by remember { mutableIntStateOf(0) }
        // Both values are held in remember, so they survive recomposition but reset when the
        // screen leaves composition, and the debug section then starts hidden again.
        var showBaroDebug by remember { mutableStateOf(false) }
        if (showBaroDebug) {
            Spacer(Modifier.height(12.dp))
            BaroDebugSection(vm)
        }
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.diag_footer),
            color = Brand.secondary, fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clickable {
                // Taps one to four change nothing visible. On the fifth and on every later tap,
                // the section is shown and the preference is written again.
                footerTaps++; if (footerTaps >= 5) { showBaroDebug = true; Prefs.setDebugOverlay(ctx, true) }
            })
        Spacer(Modifier.height(12.dp))
        // Opens this app's system details page through a package: URI; runCatching swallows any
        // failure to start the activity, so the tap does nothing instead of crashing.
        PrimaryButton(stringResource(R.string.diag_open_settings), Icons.Filled.Error, onClick = {
            runCatching { ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))) }
        })
        Spacer(Modifier.height(24.dp))
    }
}

/** Hidden barometer/logic trace (revealed by the Diagnostics easter-egg gesture).
 *  State is sampled live at 1 Hz; the rolling log keeps only the last ~10 min at a
 *  time (~600 lines) — RAM-only, auto-prunes, and clears when the app is killed.
 *  The user can clear it themselves via "Clear". */
@Composable
private fun BaroDebugSection(vm: ParkViewModel) {
    val ctx = LocalContext.current
    val log = remember { mutableStateListOf<String>() }
    var tick by remember { mutableIntStateOf(0) }   // forces the header to re-render each second
    // Keyed on Unit, the loop starts once when the section enters composition and is cancelled
    // when it leaves; delay then throws cancellation and the remembered log is dropped.
    LaunchedEffect(Unit) {
        // Locale.US keeps the digits ASCII on any device locale; the formatter is built once per
        // effect and used only by this coroutine.
        val fmt = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
        while (true) {
            val live = vm.live
            val t = fmt.format(java.util.Date())
            log.add("$t  raw ${fmtHpa(live.lastRawHpa)}  stable ${fmtHpa(vm.currentPressureHpa)}  entry ${fmtHpa(live.entryPressureHpa)}  ramps ${live.transitionNetFloors}")
            // Removes the oldest line once the list passes 600, so no more than 600 entries remain
            // after each tick.
            if (log.size > 600) log.removeAt(0)
            tick++
            delay(1000)
        }
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("BARO DEBUG", color = Brand.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        tick // read the 1 Hz tick so the header re-composes with the live vm values
        val live = vm.live
        // A null span is shown as a dash; otherwise direction > 0 picks the up arrow, e.g.
        // direction 1, floors 2, low -2, high 0 renders as ↑2 [-2–0].
        val spanStr = vm.carFloorSpan()
            ?.let { (if (it.direction > 0) "↑" else "↓") + "${it.floors} [${it.low}–${it.high}]" } ?: "—"
        Text("raw ${fmtHpa(live.lastRawHpa)}  stable ${fmtHpa(vm.currentPressureHpa)}  entry ${fmtHpa(live.entryPressureHpa)}",
            color = Brand.primaryText, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Text("park ${fmtHpa(vm.parkPressureHpa)}  parkEntry ${fmtHpa(vm.parkEntryHpa)}  returnEntry ${fmtHpa(live.returnEntryHpa)}",
            color = Brand.primaryText, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Text("ramps ${live.transitionNetFloors}  carFloor ${vm.carFloor}  now ${vm.currentFloor}  known ${if (vm.floorKnown) "Y" else "N"}  span $spanStr",
            color = Brand.primaryText, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // One line is added per second, so the count doubles as seconds of history until it
            // stops at 600.
            Text("log ${log.size}s", color = Brand.secondary, fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text("Share log", color = Brand.primaryText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable {
                    // Lines are joined with newlines into a single text extra; createChooser with
                    // a null title lets the system use its default heading.
                    val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, log.joinToString("\n")) }
                    runCatching { ctx.startActivity(Intent.createChooser(send, null)) }
                })
            Spacer(Modifier.width(16.dp))
            Text("Clear", color = Brand.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { log.clear() })
        }
    }
}

/**
 * Null becomes a dash; other values get two decimals under Locale.US so the separator stays a dot,
 * e.g. 1013.256 formats as 1013.26.
 */
private fun fmtHpa(v: Double?) = if (v == null) "—" else String.format(java.util.Locale.US, "%.2f", v)

@Composable
private fun DiagSection(title: String, content: @Composable () -> Unit) {
    Text(title, color = Brand.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface)
    ) { content() }
}

/** A single diagnostics row: name, status text and a state icon. */
@Composable
fun DiagRow(name: String, s: Pair<DiagState, String>) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(name, color = Brand.primaryText, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(s.second, color = Brand.secondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Both when expressions must cover every DiagState, so a new state needs an icon and a tint
        // here.
        Icon(when (s.first) { DiagState.OK -> Icons.Filled.CheckCircle; DiagState.WARN -> Icons.Filled.Error; DiagState.BAD -> Icons.Filled.Cancel },
            null, Modifier.size(18.dp), tint = when (s.first) { DiagState.OK -> Brand.success; DiagState.WARN -> Brand.secondary; DiagState.BAD -> Brand.danger })
    }
}

/**
 * Any result other than PERMISSION_GRANTED maps to WARN, never to BAD, so a denied permission
 * shows as a warning.
 */
fun permState(ctx: Context, perm: String, granted: String, notGranted: String) =
    if (ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED)
        DiagState.OK to granted else DiagState.WARN to notGranted
