/*
 * Shows a tappable settings row with the current app language and a dropdown of choices anchored
 * to it. The shared langMenu state links the parts: tapping the row sets it true, while dismissal
 * or any menu pick in LanguageMenuItems sets it false, so the caller must keep it across
 * recompositions.
 */
package com.cysator.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cysator.app.R

/** App-language picker row: shows the current choice and opens the dropdown on tap. */
@Composable
internal fun LanguageRow(lang: String, ctx: Context, langMenu: MutableState<Boolean>) {
    // Any value other than "en" or "vi" falls back to the localized system-default label.
    val current = when (lang) {
        "en" -> "English"
        "vi" -> "Tiếng Việt"
        else -> stringResource(R.string.lang_system)
    }
    // The Box wraps both row and menu so the DropdownMenu anchors at the row's top-left corner.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            Modifier.clickable { langMenu.value = true },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Language, null, tint = Brand.primaryText)
            Spacer(Modifier.width(8.dp))
            // weight(1f) takes the leftover width, pushing the current value and chevron to the
            // row's end.
            Text(
                stringResource(R.string.language),
                Modifier.weight(1f),
                color = Brand.primaryText,
            )
            Text(current, color = Brand.secondary)
            Icon(Icons.Filled.ChevronRight, null, tint = Brand.secondary)
        }
        // Visibility depends only on langMenu; tapping outside clears it.
        DropdownMenu(
            expanded = langMenu.value,
            onDismissRequest = { langMenu.value = false },
        ) {
            LanguageMenuItems(lang, ctx, langMenu)
        }
    }
}
