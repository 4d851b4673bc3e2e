/*
 * Adds a vehicle or edits one: its category, catalog brand and model, nickname, plate, colour and
 * photo, with an avatar that previews the result as the user types. Each field is its own
 * remembered state, seeded from base, which is either the vehicle being edited or a fresh
 * Vehicle(). Every recomposition merges these states into preview, a copy of base, and both the
 * avatar and the save action receive it. Brand and model come from CatalogPickerDialog, which the
 * pickBrand and pickModel flags open and which clears its own flag once a name is picked or the
 * dialog is dismissed.
 */
package com.cysator.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R
import com.cysator.app.data.CatalogStore
import com.cysator.app.data.Vehicle

/** Add a vehicle, or edit [ParkViewModel.editingVehicle] when it is set. */
@Composable
fun AddEditVehicleScreen(vm: ParkViewModel, pickPhoto: ((Bitmap) -> Unit) -> Unit) {
    val ctx = LocalContext.current
    val existing = vm.editingVehicle
    // A new vehicle gets its id now, so its photo can be saved under it before the first save.
    val base = remember(existing) { existing ?: Vehicle() }
    // Every field state is keyed on base, so when editingVehicle changes to another vehicle all
    // fields are seeded again from it; in any other case the user's edits survive recomposition.
    val category = remember(base) { mutableStateOf(base.category) }
    val brand = remember(base) { mutableStateOf(base.brand) }
    val model = remember(base) { mutableStateOf(base.model) }
    val nickname = remember(base) { mutableStateOf(base.nickname) }
    // A null plate is shown as an empty field, and preview turns a blank plate back into null.
    val plate = remember(base) { mutableStateOf(base.plate.orEmpty()) }
    val colorHex = remember(base) { mutableStateOf(base.colorHex) }
    val photoName = remember(base) { mutableStateOf(base.photoFileName) }
    val pickBrand = remember { mutableStateOf(false) }
    val pickModel = remember { mutableStateOf(false) }
    // For a category without brands, preview sets brand and model to null, but the brand and model
    // states keep their values, so switching back to a branded category brings the earlier picks
    // back.
    val hasBrand = category.value.hasBrand
    // The copy keeps base.id and any other Vehicle fields that this form does not edit. Nickname
    // and plate are trimmed here, while the raw text stays in the field states.
    val preview = base.copy(
        category = category.value,
        nickname = nickname.value.trim(),
        brand = if (hasBrand) brand.value else null,
        model = if (hasBrand) model.value else null,
        plate = plate.value.trim().ifBlank { null },
        colorHex = colorHex.value,
        photoFileName = photoName.value,
    )

    // The title depends only on whether editingVehicle was set: add_vehicle for a new vehicle,
    // edit otherwise.
    ScreenScaffold(
        title = stringResource(if (existing == null) R.string.add_vehicle else R.string.edit),
        onBack = { vm.route = ParkViewModel.Route.GARAGE },
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { VehicleAvatar(preview, size = 72) }
        FormLabel(stringResource(R.string.type))
        AddEditVehicleCategoryContent(category)(this)
        if (hasBrand) {
            Spacer(Modifier.height(12.dp))
            BrandModelSection(brand, pickBrand, model, pickModel)
        }
        Spacer(Modifier.height(12.dp))
        FieldsSection(nickname, category, plate)
        FormLabel(stringResource(R.string.color))
        ColorSwatchRow(colorHex)
        FormLabel(stringResource(R.string.photo))
        // The photo is stored under base.id. A new vehicle gets that id when Vehicle() is built,
        // before it is ever saved.
        PhotoPickerContent(pickPhoto, ctx, base.id, photoName)(this)
        Spacer(Modifier.height(24.dp))
        // The save action receives the merged preview, the original vehicle (null when adding) and
        // the raw plate state.
        PrimaryButton(stringResource(R.string.save), Icons.Filled.Check, onClick = AddEditVehicleSaveAction(preview, existing, vm, plate))
        Spacer(Modifier.height(24.dp))
    }

    if (pickBrand.value) {
        // Keyed on CatalogStore.ready as well as the category, so the brand list is built again
        // once the catalog finishes loading.
        val brands = remember(category.value, CatalogStore.ready) { CatalogStore.brands(category.value).map { it.name } }
        CatalogPickerDialog(stringResource(R.string.brand), brands, onDismiss = { pickBrand.value = false }) {
            // A new brand drops the model picked for the old one.
            if (it != brand.value) model.value = null
            // A blank pick clears the brand. Because the comparison runs before this line, picking
            // "" when the brand was null still counts as a change and clears the model.
            brand.value = it.ifBlank { null }
            pickBrand.value = false
        }
    }
    if (pickModel.value) {
        val models = remember(brand.value, category.value, CatalogStore.ready) {
            // With no brand chosen, orEmpty passes "" as the brand name to the catalog lookup.
            CatalogStore.models(brand.value.orEmpty(), category.value)
        }
        CatalogPickerDialog(stringResource(R.string.model), models, onDismiss = { pickModel.value = false }) {
            model.value = it.ifBlank { null }
            pickModel.value = false
        }
    }
}

@Composable
private fun FormLabel(title: String) {
    Text(title, color = Brand.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
}

/** Search field over a list of catalog names; a row, the use_query row or done picks. */
@Composable
private fun CatalogPickerDialog(title: String, names: List<String>, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val query = remember { mutableStateOf("") }
    // The query is trimmed, and an empty query matches every name because contains("") is always
    // true. Each name is paired with itself to give the pair list that PickerListContent takes.
    val filtered = names.filter { it.contains(query.value.trim(), ignoreCase = true) }.map { it to it }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                FieldBox { PickerSearchField(query)() }
                Spacer(Modifier.height(8.dp))
                LazyColumn { PickerListContent(filtered, query, onPick)(this) }
            }
        },
        confirmButton = { TextButton(onClick = PickerSubmitAction(onPick, query)) { Text(stringResource(R.string.done)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
