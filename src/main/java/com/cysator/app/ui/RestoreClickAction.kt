/*
 * Starts a premium restore, reporting the outcome through a toast-showing RestorePurchaseCallback.
 */
package com.cysator.app.ui

import android.content.Context

class RestoreClickAction(private val vm: ParkViewModel, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        vm.restorePremium(RestorePurchaseCallback(ctx))
    }
}
