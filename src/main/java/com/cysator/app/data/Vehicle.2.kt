package com.cysator.app.data

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * Both a missing key and an explicit JSON null give null, not the text optString would return in
 * their place.
 */
fun JSONObject.optStringOrNull(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

/** Parse a "#RRGGBB" hex string to a Compose Color; returns null on malformed input. */
fun colorFromHex(hex: String): Color? {
    val s = hex.trim().removePrefix("#")
    // Only exactly six hex digits are accepted, so "#FFF" fails. "#FF8000" gives v = 0xFF8000,
    // which is red 1.0, green ≈0.5 and blue 0.
    if (s.length != 6) return null
    return runCatching {
        val v = s.toLong(16)
        Color(
            red = ((v shr 16) and 0xFF) / 255f,
            green = ((v shr 8) and 0xFF) / 255f,
            blue = (v and 0xFF) / 255f,
        )
    }.getOrNull()
}
