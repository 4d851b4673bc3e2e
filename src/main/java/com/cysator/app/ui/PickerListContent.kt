/*
 * Builds a picker's lazy-list rows. An optional first row offers the typed query itself, followed
 * by one clickable row per filtered name/value pair. Every row hands its chosen string to onPick.
 * The query is read from shared mutable state both when the rows are built and when a row is
 * clicked.
 */
package com.cysator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cysator.app.R

internal class PickerListContent(
    private val filtered: List<Pair<String, String>>,
    private val query: MutableState<String>,
    private val onPick: (String) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The query row shows only for nonblank text with no case-insensitive exact name match;
        // e.g. query "abc" against a listed "ABC" hides it.
        if (query.value.isNotBlank() && filtered.none { it.first.equals(query.value, ignoreCase = true) }) {
            scope.item(key = null) {
                Text(
                    stringResource(R.string.use_query, query.value),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(query.value) }
                        .padding(vertical = 12.dp),
                    color = Brand.primaryText
                )
            }
        }
        scope.items(
            count = filtered.size,
            key = null,
            contentType = { null }
        ) { idx ->
            val (name, value) = filtered[idx]
            // Displays the pair's first element but passes the second to onPick.
            Text(
                name,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(value) }
                    .padding(vertical = 12.dp),
                color = Brand.primaryText
            )
        }
    }
}
