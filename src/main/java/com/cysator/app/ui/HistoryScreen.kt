/*
 * Shows the parking records from vm.history: an insights item, one card per record and a clear-all
 * action behind a confirm dialog. Free users see only the first five entries, premium users see
 * all of them, and a HiddenPremiumItem reports how many were left out. Because the page frame
 * scrolls, the lazy list is capped at one screen height.
 */
package com.cysator.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R
import com.cysator.app.data.ParkingRecord

/** Past parkings, newest first; free users see the newest five. */
@Composable
fun HistoryScreen(vm: ParkViewModel, onBack: () -> Unit) {
    val all = vm.history
    // take(5) on a shorter list returns the whole list. For example, 8 records for a free user
    // shows 5 and passes 3 to HiddenPremiumItem.
    val shown = if (vm.premium) all else all.take(5)
    val showClear = remember { mutableStateOf(false) }
    ScreenScaffold(title = stringResource(R.string.history), onBack = onBack) {
        if (all.isEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.no_history), color = Brand.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.no_history_sub), color = Brand.secondary, fontSize = 14.sp)
        } else {
            // The scaffold scrolls, so the list gets a bounded height of at most one screen.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = LocalConfiguration.current.screenHeightDp.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // InsightsItem receives the full list, not just the shown entries. with(...) {
                // invoke() } calls its invoke with the item as receiver, inside the lazy item's
                // scope.
                item { with(InsightsItem(vm, all)) { invoke() } }
                items(shown) { HistoryRow(vm, it) }
                // This item appears only when records were left out, which can happen only for
                // non-premium users.
                if (all.size > shown.size) item { with(HiddenPremiumItem(vm, all.size - shown.size)) { invoke() } }
                item {
                    Text(stringResource(R.string.clear_history), color = Brand.danger, fontSize = 15.sp,
                        modifier = Modifier.clickable { showClear.value = true }.padding(vertical = 12.dp))
                }
            }
        }
    }
    // The confirm dialog lives outside the scaffold, so it overlays the whole screen. Its flag is
    // local to this composable.
    if (showClear.value) {
        AlertDialog(
            onDismissRequest = { showClear.value = false },
            title = { Text(stringResource(R.string.clear_history_confirm_title)) },
            text = { Text(stringResource(R.string.clear_history_confirm_msg)) },
            confirmButton = {
                TextButton(onClick = { showClear.value = false; vm.clearAllHistory() }) {
                    Text(stringResource(R.string.delete), color = Brand.danger)
                }
            },
            dismissButton = { TextButton(onClick = { showClear.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** One visit: category icon, vehicle, when, floor and bay, note, address and the spot photo. */
@Composable
private fun HistoryRow(vm: ParkViewModel, r: ParkingRecord) {
    val ctx = LocalContext.current
    // The bitmap is loaded during composition and remembered per photo file name, so it is loaded
    // again only when that name changes. A null result simply leaves the thumbnail out.
    val photo = remember(r.photoFileName) { loadPhotoBitmap(ctx, r) }
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface).padding(14.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(categoryIcon(r.category), null, Modifier.size(22.dp), tint = Brand.primaryText)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(r.vehicleName, color = Brand.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(vm.relativeTime(r.savedAt), color = Brand.secondary, fontSize = 13.sp)
            // A null or blank bay is dropped. Floor -2 with bay "A4" reads as the floor word, then
            // "B2 · A4", and without a bay the line ends at "B2".
            Text(listOfNotNull("${stringResource(R.string.floor)} ${floorLabel(r.carFloor)}", r.bay?.takeIf { it.isNotBlank() })
                .joinToString(" · "), color = Brand.primaryText, fontSize = 14.sp)
            // A blank note is replaced with the no_note text, and the address line appears only
            // when an address is stored.
            Text(r.note.ifBlank { stringResource(R.string.no_note) }, color = Brand.secondary, fontSize = 13.sp)
            r.address?.let { Text(it, color = Brand.secondary, fontSize = 13.sp) }
        }
        if (photo != null) {
            Image(photo.asImageBitmap(), null, Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
        }
    }
}
