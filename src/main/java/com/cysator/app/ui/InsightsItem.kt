package com.cysator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.cysator.app.data.ParkingRecord

/**
 * A running session counts only if it started this month. A missing start time reads as 0, so it
 * is left out, and a missing cost adds 0.
 */
internal class InsightsItem(private val model: ParkViewModel, private val all: List<ParkingRecord>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The running session only counts when it started in the current month
        val active = model.phase != ParkViewModel.Phase.IDLE && (model.parkedAtMillis ?: 0L) >= monthStartMillis()
        val curCost = if (active) model.cost ?: 0.0 else 0.0
        InsightsCard(all, curCost)
    }
}
