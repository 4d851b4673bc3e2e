/*
 * Shows the vehicle's text inputs: a nickname field whose hint depends on the category, and a
 * plate field only for categories with hasPlate. Each field writes every edit straight into its
 * MutableState, so the caller reads the current text from those states.
 */
package com.cysator.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cysator.app.R
import com.cysator.app.data.VehicleCategory

@Composable
@Suppress("FunctionNaming", "PreviewPublic")
internal fun ColumnScope.FieldsSection(
    nickname: MutableState<String>,
    category: MutableState<VehicleCategory>,
    plate: MutableState<String>,
) {
    FieldBox {
        InlineField(
            nickname.value,
            stringResource(
                if (category.value == VehicleCategory.ITEM) {
                    R.string.name_item_hint
                } else {
                    R.string.nickname_optional
                },
            ),
            onChange = remember { { text: String -> nickname.value = text } },
        )
    }
    // Hiding the plate field does not clear plate, so text typed earlier stays in the state.
    if (category.value.hasPlate) {
        // The spacer appears only with the plate box, so a lone nickname box has no gap after it.
        Spacer(Modifier.height(8.dp))
        FieldBox {
            InlineField(
                plate.value,
                stringResource(R.string.license_plate),
                mono = true,
                onChange = remember { { text: String -> plate.value = text } },
            )
        }
    }
}
