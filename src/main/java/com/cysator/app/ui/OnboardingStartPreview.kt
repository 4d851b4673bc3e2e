/*
 * When invoked, calls startBarometerPreview on the live property of the given view model.
 */
package com.cysator.app.ui

import kotlinx.coroutines.CoroutineScope

internal class OnboardingStartPreview(
    private val model: ParkViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.live.startBarometerPreview()
    }
}
