/*
 * Renders three tappable text rows for data handling. The export row serializes prefs with
 * Prefs.exportJson and passes the text to a share chooser built from an ACTION_SEND intent. The
 * other two rows only set the shared MutableState flags passed in, so any confirmation and actual
 * deletion happen wherever those flags are observed.
 */
package com.cysator.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cysator.app.R
import com.cysator.app.data.Prefs

/**
 * The Data section: export-to-share, clear-history, and delete-all. Export
 * builds a JSON backup of prefs and opens the system share sheet; the two
 * destructive entries set the matching confirmation flag on the settings screen.
 */
internal class DataSettingsSection(
    private val ctx: Context,
    private val showClearHistory: MutableState<Boolean>,
    private val showDeleteAll: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
      Text(
          stringResource(R.string.export_data),
          modifier =
              Modifier.clickable {
                // The JSON is built at tap time, so each export reflects the prefs as they are at
                // that moment.
                val json = Prefs.exportJson(ctx)
                val send =
                    Intent(Intent.ACTION_SEND).apply {
                      type = "text/plain"
                      putExtra(Intent.EXTRA_TITLE, "Wheria-backup.json")
                      putExtra(Intent.EXTRA_TEXT, json)
                    }
                // runCatching absorbs any exception from starting the chooser, such as no activity
                // to handle it, so a tap never crashes the screen and nothing is reported.
                runCatching {
                  ctx.startActivity(Intent.createChooser(send, ctx.getString(R.string.export_data)))
                }
              },
          color = Brand.primaryText)
      // The click only sets the flag to true; setting it back is up to whatever observes the flag.
      Text(
          stringResource(R.string.clear_history),
          modifier = Modifier.clickable { showClearHistory.value = true },
          color = Brand.danger)
      Text(
          stringResource(R.string.delete_all),
          modifier = Modifier.clickable { showDeleteAll.value = true },
          color = Brand.danger)
    }
  }
}
