/*
 * Search input for a picker that shows the shared query and writes edits back to it through
 * PickerQueryChange.
 */
package com.cysator.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.cysator.app.R

class PickerSearchField(
    private val query: MutableState<String>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        InlineField(
            value = query.value,
            placeholder = stringResource(R.string.search),
            onChange = remember { PickerQueryChange(query) }
        )
    }
}
