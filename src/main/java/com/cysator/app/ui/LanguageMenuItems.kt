package com.cysator.app.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.cysator.app.R
import com.cysator.app.data.Prefs

/** The three language options inside the language dropdown menu. Picking one closes the menu and,
 * if the choice changed, stores it and recreates the activity so the new locale applies. */
@Composable
internal fun ColumnScope.LanguageMenuItems(
    lang: String, ctx: Context, langMenu: MutableState<Boolean>,
) {
    // An empty code means follow the system locale. Each item skips storing and recreating when
    // the pick equals the current lang.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.lang_system)) },
        onClick = { langMenu.value = false; if ("" != lang) { Prefs.setAppLanguage(ctx, ""); (ctx as? Activity)?.recreate() } },
    )
    // These labels are literals, not string resources, so they read the same in every locale.
    DropdownMenuItem(
        text = { Text("English") },
        onClick = { langMenu.value = false; if ("en" != lang) { Prefs.setAppLanguage(ctx, "en"); (ctx as? Activity)?.recreate() } },
    )
    // If ctx is not an Activity, the choice is stored but nothing is recreated.
    DropdownMenuItem(
        text = { Text("Tiếng Việt") },
        onClick = { langMenu.value = false; if ("vi" != lang) { Prefs.setAppLanguage(ctx, "vi"); (ctx as? Activity)?.recreate() } },
    )
}
