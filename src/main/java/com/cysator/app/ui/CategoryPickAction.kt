/*
 * Click handler for one category tile: it stores its fixed category in the shared state, which
 * recomposes readers.
 */
package com.cysator.app.ui

import androidx.compose.runtime.MutableState
import com.cysator.app.data.VehicleCategory

 internal class CategoryPickAction(private val category: VehicleCategory, private val categoryState: MutableState<VehicleCategory>) : () -> Unit {
    override fun invoke() {
        categoryState.value = category
    }
}
