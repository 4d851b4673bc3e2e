/*
 * Opens walking navigation to the stored coordinate when invoked as a callback, and falls back to
 * a plain geo view if the first launch fails.
 */
package com.cysator.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

internal class OpenNavigationAction(
    private val lat: Double?,
    private val lon: Double?,
    private val scope: ColumnScope,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        // Walking navigation in Google Maps
        val gmapsUri = Uri.parse("google.navigation:q=$lat,$lon&mode=w")
        // Any exception thrown by startActivity, such as no app handling the scheme, counts as not
        // started.
        val started = runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, gmapsUri))
        }.isSuccess
        if (!started) {
            // Fallback: any geo-aware app
            runCatching {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon")))
            }
        }
    }
}
