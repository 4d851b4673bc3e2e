/*
 * Shows a short toast for a restore result, with behavior matching RestorePurchaseCallback.
 */
package com.cysator.app.ui

import android.content.Context
import android.widget.Toast
import com.cysator.app.R

class SettingsRestoreCallback(private val ctx: Context) : (Boolean) -> Unit {
    override fun invoke(owned: Boolean) {
        // An owned value of true shows restore_done text, and false shows restore_none.
        Toast.makeText(
            ctx,
            ctx.getString(if (owned) R.string.restore_done else R.string.restore_none),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
