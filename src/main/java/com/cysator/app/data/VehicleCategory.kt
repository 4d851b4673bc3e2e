/*
 * Lists four categories, each with an English title and a string resource, flags which take plates
 * and brands, and maps a stored name back case-insensitively, defaulting to CAR.
 */
package com.cysator.app.data

import com.cysator.app.R

/** A tracked vehicle/thing category. */
enum class VehicleCategory(val title: String, val titleRes: Int) {
    CAR("Car", R.string.cat_car),
    MOTORBIKE("Motorbike", R.string.cat_motorbike),
    BICYCLE("Bicycle", R.string.cat_bicycle),
    ITEM("Item", R.string.cat_item);

    val hasPlate: Boolean get() = this == CAR || this == MOTORBIKE
    val hasBrand: Boolean get() = this != ITEM

    companion object {
        fun from(raw: String?): VehicleCategory =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: CAR
    }
}
