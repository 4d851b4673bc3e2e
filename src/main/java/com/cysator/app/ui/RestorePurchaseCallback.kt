/*
 * Receives whether premium is owned after a restore and reports it with a short toast.
 */
package com.cysator.app.ui

import android.content.Context
import android.widget.Toast
import com.cysator.app.R

class RestorePurchaseCallback(private val ctx: Context) : (Boolean) -> Unit {
    override fun invoke(owned: Boolean) {
        // An owned value of true selects restore_done, and false selects restore_none.
        Toast.makeText(
            ctx,
            ctx.getString(if (owned) R.string.restore_done else R.string.restore_none),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
