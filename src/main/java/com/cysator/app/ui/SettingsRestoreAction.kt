/*
 * Starts a premium restore from settings, reporting the result via SettingsRestoreCallback.
 */
package com.cysator.app.ui

import android.content.Context

class SettingsRestoreAction(private val vm: ParkViewModel, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        vm.restorePremium(SettingsRestoreCallback(ctx))
    }
}
