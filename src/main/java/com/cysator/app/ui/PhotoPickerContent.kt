/*
 * Compose content for a column that shows one rounded, filled button for picking a vehicle photo.
 * Its click handler comes from vehiclePhotoPicker, built from the picker function, the context,
 * the vehicle id and the shared photo-name state. The button label reads that same state. So when
 * the state changes, the label switches between add and change wording.
 */
package com.cysator.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cysator.app.R

/**
 * pickPhoto receives a callback to which a picked Bitmap can be handed. photoName is shared state
 * in which null means no photo yet.
 */
class PhotoPickerContent(
    private val pickPhoto: ((Bitmap) -> Unit) -> Unit,
    private val ctx: Context,
    private val vehicleId: String,
    private val photoName: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brand.fill)
                    .clickable(
                        onClick = vehiclePhotoPicker(
                            pickPhoto,
                            ctx,
                            vehicleId,
                            photoName
                        )
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // A null name picks the add label; any non-null name picks the change label.
                Text(
                    stringResource(if (photoName.value == null) R.string.add_photo else R.string.change_photo),
                    fontWeight = FontWeight.SemiBold,
                    color = Brand.primaryText
                )
            }
        }
    }
}
