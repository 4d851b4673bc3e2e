/*
 * Scrolls the given pager state forward to the page after its current one, with animation, when
 * invoked as a suspending function.
 */
package com.cysator.app.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class OnboardingAdvancePage(
    private val pager: PagerState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pager.animateScrollToPage(pager.currentPage + 1)
    }
}
