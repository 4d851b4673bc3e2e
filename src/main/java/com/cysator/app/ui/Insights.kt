package com.cysator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R
import com.cysator.app.data.ParkingRecord
import java.util.Calendar
import java.util.Locale

/** Midnight on the first day of the current month. */
fun monthStartMillis(): Long = Calendar.getInstance().apply {
    set(Calendar.DAY_OF_MONTH, 1)
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** Midnight on the first day of the current week. */
private fun weekStartMillis(): Long = Calendar.getInstance().apply {
    set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * History summary: spent this month (costs saved since the month began plus the running spot's
 * curCost), parks this week, total parks and the most used floor.
 */
@Composable
fun InsightsCard(all: List<ParkingRecord>, curCost: Double) {
    val monthStart = monthStartMillis()
    val weekStart = weekStartMillis()
    val spent = all.filter { it.savedAt >= monthStart }.sumOf { it.cost ?: 0.0 } + curCost
    val topFloor = all.groupingBy { it.carFloor }.eachCount().maxByOrNull { it.value }?.key
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.spent_this_month), color = Brand.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(String.format(Locale.US, "£%.2f", spent), color = Brand.primaryText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.insight_week, all.count { it.savedAt >= weekStart }), color = Brand.secondary, fontSize = 13.sp)
            Text(stringResource(R.string.insight_total, all.size), color = Brand.secondary, fontSize = 13.sp)
            if (topFloor != null) {
                Text(stringResource(R.string.insight_floor, floorLabel(topFloor)), color = Brand.secondary, fontSize = 13.sp)
            }
        }
    }
}
