/*
 * Draws the small rounded tiles that stand for a vehicle or a brand in Compose screens.
 * VehicleAvatar tries the vehicle's stored photo, then the brand logo from CatalogStore, then the
 * icon that categoryIcon gives for the category. BrandLogoTile shows a catalog logo or, failing
 * that, the first letter of the brand name. Both load their bitmaps inside remember, so loading
 * happens on first composition and again only when the keys change. Sizes are Int dp values, and
 * inner padding and glyph sizes are fixed fractions of that size.
 */
package com.cysator.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cysator.app.data.CatalogStore
import com.cysator.app.data.Prefs
import com.cysator.app.data.Vehicle
import com.cysator.app.data.VehicleCategory

/** The category → icon mapping, using Material icons. */
fun categoryIcon(c: VehicleCategory): ImageVector = when (c) {
    // The when has no else branch, so a new VehicleCategory value will not compile until it gets
    // an icon here.
    VehicleCategory.CAR -> Icons.Filled.DirectionsCar
    VehicleCategory.MOTORBIKE -> Icons.Filled.TwoWheeler
    VehicleCategory.BICYCLE -> Icons.AutoMirrored.Filled.DirectionsBike
    VehicleCategory.ITEM -> Icons.Filled.Inventory2
}

/**
 * Profile photo when set, otherwise the brand's logo, otherwise the category glyph — on a
 * color-tinted rounded tile.
 */
@Composable
fun VehicleAvatar(vehicle: Vehicle, size: Int = 56, corner: Int = 12) {
    val ctx = LocalContext.current
    // Keyed on the fields actually used rather than the whole vehicle.
    val photo = remember(vehicle.photoFileName) { Prefs.loadPhoto(ctx, vehicle.photoFileName) }
    // Because CatalogStore.ready is part of the key, the lookup runs again when that value differs
    // from the last composition, not only when the brand changes.
    val logo = remember(vehicle.brand, CatalogStore.ready) {
        CatalogStore.logo(ctx, CatalogStore.logoSlug(vehicle.brand))
    }
    // The border uses the same corner radius as the clip, so the outline follows the clipped tile;
    // the fill is the vehicle color at 16% alpha.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(corner.dp))
            .background(vehicle.color.copy(alpha = 0.16f))
            .border(0.5.dp, Brand.separator, RoundedCornerShape(corner.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // A photo always wins over a logo, and it is cropped to fill the whole tile.
        if (photo != null) {
            Image(
                bitmap = photo.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (logo != null) {
            // The padding is 18% of size on each side, so at the default 56 about 35.8dp is left
            // for the logo.
            Image(
                bitmap = logo.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding((size * 0.18).dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // At the default size of 56, the icon is 0.46 × 56 ≈ 25.8dp, tinted with the full
            // vehicle color.
            Icon(
                imageVector = categoryIcon(vehicle.category),
                contentDescription = null,
                modifier = Modifier.size((size * 0.46).dp),
                tint = vehicle.color,
            )
        }
    }
}

/**
 * Brand logo tile with a monogram fallback.
 */
@Composable
fun BrandLogoTile(brandName: String, logoSlug: String?, size: Int = 40) {
    val ctx = LocalContext.current
    // This lookup reruns only when logoSlug changes, so a null result stays cached for the same
    // slug.
    val logo = remember(logoSlug) {
        CatalogStore.logo(ctx, logoSlug)
    }
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Brand.fill),
        contentAlignment = Alignment.Center,
    ) {
        if (logo != null) {
            // At the default size of 40, the padding is 6.4dp per side.
            Image(
                bitmap = logo.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding((size * 0.16).dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // take(1) gives an empty string for an empty name, so the tile then shows only its
            // background; at size 40 the letter is 16.8sp.
            Text(
                brandName.take(1),
                color = Brand.secondary,
                fontSize = (size * 0.42).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
