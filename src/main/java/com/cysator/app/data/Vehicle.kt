/*
 * Holds one registered vehicle or item, derives its display text and Compose colour from its
 * fields, and converts it to and from JSON. toJson writes nullable fields only when set and stores
 * the photo under "photo". fromJson reads those fields back through optStringOrNull and fills a
 * missing id, colour or timestamp with fresh defaults.
 */
package com.cysator.app.data

import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import java.util.UUID

/** A single registered vehicle / thing */
data class Vehicle(
    val id: String = UUID.randomUUID().toString(),
    val category: VehicleCategory = VehicleCategory.CAR,
    val nickname: String = "",
    val brand: String? = null,
    val model: String? = null,
    val plate: String? = null,
    val colorHex: String = VehicleColor.palette[0].hex,
    /** File name of the vehicle's photo */
    val photoFileName: String? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Nickname wins when not blank; otherwise brand and model are joined by a space, e.g. "Honda"
     * with no model gives "Honda", and with neither the category title is used.
     */
    val displayName: String
        get() = when {
            nickname.isNotBlank() -> nickname
            else -> listOfNotNull(brand, model).filter { it.isNotBlank() }
                .joinToString(" ").ifBlank { category.title }
        }

    val subtitle: String
        get() {
            val parts = mutableListOf<String>()
            val model = listOfNotNull(brand, model).filter { it.isNotBlank() }.joinToString(" ")
            // The brand-model text is skipped when it equals the nickname, so it is not shown
            // twice.
            if (model.isNotBlank() && model != nickname) parts += model
            plate?.takeIf { it.isNotBlank() }?.let { parts += it }
            return parts.joinToString(" · ")
        }

    /**
     * Falls back to a fixed grey when colorHex does not parse.
     */
    val color: Color
        get() = colorFromHex(colorHex) ?: Color(0xFF8E8E93)

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("category", category.name)
        put("nickname", nickname)
        brand?.let { put("brand", it) }
        model?.let { put("model", it) }
        plate?.let { put("plate", it) }
        put("colorHex", colorHex)
        photoFileName?.let { put("photo", it) }
        put("createdAt", createdAt)
    }

    companion object {
        fun fromJson(o: JSONObject): Vehicle = Vehicle(
            id = o.optString("id", UUID.randomUUID().toString()),
            category = VehicleCategory.from(o.optString("category")),
            nickname = o.optString("nickname", ""),
            brand = o.optStringOrNull("brand"),
            model = o.optStringOrNull("model"),
            plate = o.optStringOrNull("plate"),
            colorHex = o.optString("colorHex", VehicleColor.palette[0].hex),
            photoFileName = o.optStringOrNull("photo"),
            createdAt = o.optLong("createdAt", System.currentTimeMillis())
        )
    }
}

/**
 * Yields null both when the key is absent and when it holds JSON null.
 */
fun JSONObject.optStringOrNull(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

/** Parse a "#RRGGBB" hex string to a Compose Color; returns null on malformed input. */
fun colorFromHex(hex: String): Color? {
    val s = hex.trim().removePrefix("#")
    // Only exactly six digits are accepted, so "#FFF" or an eight-digit alpha form returns null.
    if (s.length != 6) return null
    return runCatching {
        // Non-hex text throws here and becomes null through runCatching; "#FF3B30" gives red
        // 255/255, green 59/255, blue 48/255.
        val v = s.toLong(16)
        Color(
            red = ((v shr 16) and 0xFF) / 255f,
            green = ((v shr 8) and 0xFF) / 255f,
            blue = (v and 0xFF) / 255f,
        )
    }.getOrNull()
}
