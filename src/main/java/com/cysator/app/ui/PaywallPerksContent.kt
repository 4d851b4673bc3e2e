/*
 * Draws a paywall comparison table: a header row with free and premium column labels, one row per
 * CompareRow showing its icon, title and both values, then a centered trust line. The header and
 * every row end in the same two 96dp columns, so the values line up under their labels.
 */
package com.cysator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R

/**
 * Rows follow the order of perks, and an empty list leaves only the header and trust line.
 */
@Composable
internal fun PerkComparisonTable(perks: List<CompareRow>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Column headers.
        Row(verticalAlignment = Alignment.Top) {
            // The weighted spacer takes the width that each row gives to its 22dp icon, 10dp gap
            // and weighted title, which keeps both header labels above their value columns.
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.cmp_free_col),
                modifier = Modifier.width(96.dp),
                color = Brand.secondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Premium",
                modifier = Modifier.width(96.dp),
                color = Brand.primaryText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        perks.forEach { row ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null content description marks the icon as decorative, so accessibility reads
                // only the row's text.
                Icon(
                    row.icon, contentDescription = null,
                    modifier = Modifier.size(22.dp), tint = Brand.primaryText,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    row.title,
                    modifier = Modifier.weight(1f),
                    color = Brand.primaryText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Both value texts keep the header's fixed 96dp width, so a long value wraps
                // inside its column instead of shifting the other.
                Text(
                    row.free,
                    modifier = Modifier.width(96.dp),
                    color = Brand.secondary,
                    fontSize = 11.sp,
                )
                Text(
                    row.premium,
                    modifier = Modifier.width(96.dp),
                    color = Brand.primaryText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Filling the full width lets the centered alignment center this line across the whole
        // table.
        Text(
            stringResource(R.string.trust_line),
            color = Brand.secondary,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
