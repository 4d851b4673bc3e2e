package com.cysator.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.cysator.app.R

// Decoration box for the car Bluetooth field: shows the hint while the field is empty.
internal fun carBtHint(value: MutableState<String>): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    if (value.value.isEmpty()) {
        // Emitted before inner(), so the field draws over the hint; inner() always runs, hint or
        // not.
        Text(stringResource(R.string.car_bt_hint), color = Brand.secondary)
    }
    inner()
}
