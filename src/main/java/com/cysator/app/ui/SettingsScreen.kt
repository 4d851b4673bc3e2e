package com.cysator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R
import com.cysator.app.data.Prefs

/** Settings: premium, sensing, car link, recurring reminder, language, data, legal, support, about. */
@Composable
fun SettingsScreen(vm: ParkViewModel, onAllow: () -> Unit) {
    val ctx = LocalContext.current
    val carBt = remember { mutableStateOf(Prefs.carBluetoothId(ctx)) }
    val bg = remember { mutableStateOf(Prefs.backgroundDetection(ctx)) }
    val recurOn = remember { mutableStateOf(Prefs.recurEnabled(ctx)) }
    val recurDays = remember { mutableStateOf(Prefs.recurDays(ctx).split(",").mapNotNull { it.toIntOrNull() }.toSet()) }
    val recurHour = remember { mutableStateOf(Prefs.recurHour(ctx)) }
    val recurMinute = remember { mutableStateOf(Prefs.recurMinute(ctx)) }
    val langMenu = remember { mutableStateOf(false) }
    val showClearHistory = remember { mutableStateOf(false) }
    val showDeleteAll = remember { mutableStateOf(false) }
    val version = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty() }

    ScreenScaffold(title = stringResource(R.string.settings), onBack = { vm.route = ParkViewModel.Route.HOME }) {
        Section { PremiumStatusContent(vm, ctx)() }
        Section(stringResource(R.string.sensing)) {
            Text(stringResource(R.string.sensing_body), color = Brand.secondary, fontSize = 14.sp)
            PermRow(Icons.Filled.LocationOn, stringResource(R.string.perm_location), stringResource(R.string.perm_location_sub), vm.locationGranted, onAllow)
            PermRow(Icons.AutoMirrored.Filled.DirectionsWalk, stringResource(R.string.perm_activity), stringResource(R.string.perm_activity_sub), vm.activityGranted, onAllow)
        }
        Section { CarLinkSettingsContent(carBt, ctx, bg, vm) }
        Section { RecurrenceSettingsContent(recurOn, ctx, vm, recurDays, recurHour, recurMinute) }
        Section { LanguageRow(Prefs.appLanguage(ctx), ctx, langMenu) }
        Section { DataSettingsSection(ctx, showClearHistory, showDeleteAll)() }
        Section {
            LinkRow(stringResource(R.string.privacy_policy), OpenLegalNoTermsAction(vm))
            LinkRow(stringResource(R.string.terms), OpenLegalWithTermsAction(vm))
        }
        Section { SettingsScreenContent(vm, ctx) }
        Section(stringResource(R.string.about)) {
            Text(stringResource(R.string.app_name), color = Brand.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.version, version), color = Brand.secondary, fontSize = 14.sp)
        }
        Spacer(Modifier.height(24.dp))
    }

    if (showClearHistory.value) {
        ConfirmDialog(stringResource(R.string.clear_history_confirm_title), stringResource(R.string.clear_history_confirm_msg),
            onDismiss = { showClearHistory.value = false }) { vm.clearAllHistory() }
    }
    if (showDeleteAll.value) {
        ConfirmDialog(stringResource(R.string.delete_all_confirm_title), stringResource(R.string.delete_all_confirm_msg),
            onDismiss = { showDeleteAll.value = false }) { vm.deleteAllData() }
    }
}

@Composable
private fun LinkRow(text: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = Brand.primaryText, modifier = Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, null, tint = Brand.secondary)
    }
}

@Composable
private fun ConfirmDialog(title: String, msg: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(msg) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm() }) { Text(stringResource(R.string.delete), color = Brand.danger) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
