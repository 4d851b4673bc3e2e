/*
 * Draws one equal-width tile per VehicleCategory entry and keeps them in step with the shared
 * categoryState. Each tile reads that state to pick its colors, and its click runs a remembered
 * CategoryPickAction that writes the tile's category back into the same state. Compose then
 * recomposes, so the highlight moves to the new choice.
 */
package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cysator.app.data.VehicleCategory

// Row of category tiles; the selected tile is highlighted and a click selects its category.
 internal class AddEditVehicleCategoryContent(private val categoryState: MutableState<VehicleCategory>) {

    /**
     * As an operator invoke, an instance is called like a composable function, and reading
     * categoryState.value inside it subscribes this composition to later changes.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The tiles are 8 dp apart, and each tile has weight 1, so with N entries each tile gets
        // 1/N of the width left after the N-1 gaps.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tiles appear in the declaration order of VehicleCategory.entries.
            for (c in VehicleCategory.entries) {
                // The state always holds one entry, so exactly one tile matches and is drawn as
                // selected.
                val sel = c == categoryState.value
                // Keyed on c, the same action object survives recomposition, so clickable gets a
                // stable handler instead of a new one on each pass.
                val onClick = remember(c) { CategoryPickAction(c, categoryState) }
                Box(
                    modifier = Modifier
                        .weight(1.0f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (sel) Brand.primaryText else Brand.fill)
                        .clickable(onClick = onClick)
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The localized title doubles as the icon's content description, and the tint
                    // flips to stay readable on the selected background.
                    Icon(
                        categoryIcon(c),
                        stringResource(c.titleRes),
                        Modifier.size(20.dp),
                        if (sel) Brand.onPrimary else Brand.secondary,
                    )
                }
            }
        }
    }
}
