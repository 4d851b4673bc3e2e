/*
 * Builds a settings section with a heading, a single-line text field for carBt and a labelled
 * switch for bg. Edits to the field go to CarBtChangeAction with ctx and carBt, and the
 * empty-field hint comes from carBtHint(carBt). Switch changes go to BackgroundDetectionToggle
 * with vm and bg. Both controls display their MutableState values directly, so what the user sees
 * depends on those handlers writing back.
 */
package com.cysator.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R

@Composable
internal fun CarLinkSettingsContent(carBt: MutableState<String>, ctx: Context, bg: MutableState<Boolean>, vm: ParkViewModel) {
    // A 10dp gap separates the heading, the field box and the switch row.
    Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(stringResource(R.string.car_link),
                    color = Brand.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // BasicTextField draws no container of its own, so this Box supplies the rounded
                // elevated background and inner padding.
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Brand.surfaceElevated).padding(12.dp)) {
                    // The field shows carBt.value, so typed text appears only if CarBtChangeAction
                    // stores it in carBt.
                    BasicTextField(
                        value = carBt.value,
                        onValueChange = CarBtChangeAction(ctx, carBt),
                        singleLine = true,
                        textStyle = TextStyle(color = Brand.primaryText, fontSize = 15.sp, fontFamily = nunito),
                        cursorBrush = SolidColor(Brand.primaryText),
                        decorationBox = carBtHint(carBt)
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the label take all the width the switch leaves, which pushes
                    // the switch to the row's end.
                    Text(stringResource(R.string.background_detection), Modifier.weight(1f), color = Brand.primaryText)
                    // The switch always draws bg.value, so toggling shows no change unless
                    // BackgroundDetectionToggle updates bg.
                    Switch(checked = bg.value, onCheckedChange = BackgroundDetectionToggle(vm, bg))
                }
        }
}
