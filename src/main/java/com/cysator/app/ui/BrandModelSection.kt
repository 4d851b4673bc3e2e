/*
 * Shows the brand row and, once a brand is set, the model row in the surrounding column. Tapping a
 * row only sets its pick flag to true, so the caller has to open a picker and write the choice
 * back.
 */
package com.cysator.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cysator.app.R

@Composable
@Suppress("FunctionNaming", "PreviewPublic")
internal fun ColumnScope.BrandModelSection(
    brand: MutableState<String?>,
    pickBrand: MutableState<Boolean>,
    model: MutableState<String?>,
    pickModel: MutableState<Boolean>,
) {
    // A null brand shows the choose text in place of a value.
    RowField(
        stringResource(R.string.brand),
        brand.value ?: stringResource(R.string.choose),
        remember { { pickBrand.value = true } },
    )
    // The model can only be picked once a brand is set
    if (!brand.value.isNullOrBlank()) {
        RowField(
            stringResource(R.string.model),
            model.value ?: stringResource(R.string.choose),
            remember { { pickModel.value = true } },
        )
    }
}
