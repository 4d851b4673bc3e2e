/*
 * Click callback that copies its swatch's hex string into colorHex when invoked.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState
import com.cysator.app.data.VehicleColor

internal class SwatchSelectAction(
    private val sw: VehicleColor.Swatch,
    private val colorHex: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        colorHex.value = sw.hex
    }
}
