/*
 * Shows a row for the parking spot's photo: a 72 dp thumbnail of the view model's current bitmap
 * (or a camera placeholder when there is none), a title and hint, and a circular camera button.
 * Tapping the button runs a PickPhotoAction built from pickPhoto and the view model. Because the
 * row reads vm.photo, it shows the new image whenever that property changes in a way Compose
 * observes.
 */
package com.cysator.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.R

@Composable
internal fun VehicleDetailPhotoContent(vm: ParkViewModel, pickPhoto: ((Bitmap) -> Unit) -> Unit) {
Row(verticalAlignment = Alignment.CenterVertically) {
                // The value is copied to a local first because Kotlin cannot smart-cast another
                // object's property to non-null after a null check.
                val photo = vm.photo
                if (photo != null) {
                    // Crop fills the square and trims the overflow, e.g. a 1920x1080 bitmap scales
                    // to 128x72 dp and loses 28 dp on each side.
                    Image(
                        photo.asImageBitmap(),
                        null,
                        Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // The placeholder matches the thumbnail's size and corner clip, so the row
                    // keeps its layout when a photo appears.
                    Box(
                        Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Brand.fill),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.PhotoCamera,
                            null,
                            tint = Brand.secondary
                        )
                    }
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text all leftover width, which pushes the button to the
                // row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.spot_photo),
                        color = Brand.primaryText,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        stringResource(R.string.spot_photo_hint),
                        color = Brand.secondary,
                        fontSize = 12.sp
                    )
                }
                // Clipping before background and clickable makes both the fill and the touch
                // ripple circular.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Brand.fill)
                        // Nothing reaches the view model until pickPhoto invokes the callback
                        // with a bitmap.
                        .clickable(onClick = PickPhotoAction(pickPhoto, vm)), contentAlignment = Alignment.Center
                ) {
                    // This icon has a content description because it is the only label on the
                    // clickable box.
                    Icon(
                        Icons.Filled.PhotoCamera,
                        "photo",
                        Modifier.size(20.dp),
                        tint = Brand.primaryText
                    )
                }
            }
}
