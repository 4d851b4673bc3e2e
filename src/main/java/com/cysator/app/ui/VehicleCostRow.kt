/*
 * Renders a row where the user types the amount paid, keeping local text state that is cleaned to
 * digits and a single decimal point on each edit. The text starts from the model's saved cost, and
 * each accepted edit is passed back through logCost as a Double, or as null when it does not
 * parse. A pound sign is drawn before the field as decoration only and is never part of the text.
 */
package com.cysator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R

@Composable
internal fun VehicleCostRow(model: ParkViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.CreditCard, null, Modifier.size(18.dp), tint = Brand.secondary)
        Spacer(Modifier.width(10.dp))
        // Weight 1 lets the label column take the remaining width, which pushes the cost field to
        // the end of the row.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.amount_paid), color = Brand.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.cost_hint), color = Brand.secondary, fontSize = 12.sp)
        }
        // Cost field — prefilled from the saved cost, empty when there is none
        var costText by remember { mutableStateOf(model.cost?.let { if (it % 1.0 == 0.0) "${it.toLong()}" else it.toString() } ?: "") }
        BasicTextField(
            value = costText,
            onValueChange = { new ->
                // Allow digits + one decimal point; reject anything else
                val clean = new.filter { it.isDigit() || it == '.' }
                val parts = clean.split(".")
                val sanitised = when {
                    // With at most one point the text is kept as is; otherwise the first point
                    // stays and later ones are removed, so 1.2.3 becomes 1.23.
                    parts.size <= 1 -> clean
                    else -> parts[0] + "." + parts.drop(1).joinToString("").replace(".", "")
                }
                costText = sanitised
                model.logCost(sanitised.toDoubleOrNull())
            },
            modifier = Modifier.widthIn(min = 56.dp),
            textStyle = TextStyle(color = Brand.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = nunito),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal
            ),
            singleLine = true,
            cursorBrush = SolidColor(Brand.primaryText),
            decorationBox = { inner ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("£", color = Brand.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    inner()
                }
            }
        )
    }
}
