/*
 * Turns barometer readings and sign text into floor numbers. estimateFloor and floorsFromAnchor
 * convert pressure differences into a single floor or a bounded floor span. snapFloor rounds a raw
 * floor value and flags ambiguous results, and clampFloor caps results to MIN_FLOOR..MAX_FLOOR. A
 * per-location memory is kept as an immutable list of FloorMemory entries, which rememberFloor
 * rebuilds and the recall functions search by great-circle distance. parseFloorToken reads a floor
 * from text lines after fold strips their accents and uppercases them.
 */
package com.cysator.core

import java.text.Normalizer
import java.util.Locale

object FloorEstimator {

    const val MAX_FLOOR = 30
    const val MIN_FLOOR = -12

    /**
     * Keeps a floor within MIN_FLOOR..MAX_FLOOR, so 45 becomes 30 and -20 becomes -12.
     */
    private fun clampFloor(f: Int): Int =
        if (f >= 0) minOf(f, MAX_FLOOR) else maxOf(f, MIN_FLOOR)

    data class FloorMemory(
        val lat: Double,
        val lon: Double,
        val floor: Int,
        val floorHeightM: Double? = null
    )

    /**
     * floors is the middle estimate and lies between low and high; direction is 1 for up, -1 for
     * down, or 0 with every count 0 when no move was detected.
     */
    data class FloorSpan(val floors: Int, val low: Int, val high: Int, val direction: Int)

    /** Làm tròn tầng: round-half-away-from-zero (trả về (tầng, mơ_hồ)). */
    fun snapFloor(rawFloor: Double, deadBand: Double = 0.15): Pair<Int, Boolean> {
        // Rounds halves away from zero, so 2.5 gives 3 and -1.5 gives -2. The flag is set when the
        // value lies within deadBand of a half: 2.4 gives 2 with distance 0.4 > 0.35, so it is
        // ambiguous, while 2.2 is not.
        val k = if (rawFloor >= 0) kotlin.math.floor(rawFloor + 0.5) else kotlin.math.ceil(rawFloor - 0.5)
        val rounded = k.toInt()
        val amb = kotlin.math.abs(rawFloor - rounded) > 0.5 - deadBand
        return rounded to amb
    }

    /** estimate_floor: tầng từ chênh áp vs sảnh vào. */
    fun estimateFloor(
        parkHpa: Double,
        entryHpa: Double,
        floorHeightM: Double = 3.5,
        ambientTempK: Double = 303.15
    ): Pair<Int, Boolean> {
        val rawAlt = altitudeFromPressure(parkHpa, entryHpa)
        // Scales the altitude difference by ambientTempK/288.15; the default 303.15 K multiplies
        // it by about 1.052.
        val relAlt = (ambientTempK / 288.15) * rawAlt
        // Floor height is held at 0.5 m or more, so a zero or tiny height cannot blow up the
        // division.
        val raw = relAlt / maxOf(0.5, floorHeightM)
        val (floor, lowMargin) = snapFloor(raw)
        return clampFloor(floor) to lowMargin
    }

    /** floors_from_anchor: số tầng từ anchor + clamp. */
    fun floorsFromAnchor(
        anchorHpa: Double,
        nowHpa: Double,
        minHeightM: Double = 3.0,
        maxHeightM: Double = 4.5
    ): FloorSpan {
        val dAlt = altitudeFromPressure(nowHpa, anchorHpa)
        // Movements within ±2.5 m count as no floor change and return an all-zero span.
        val dir = if (dAlt > 2.5) 1 else if (dAlt < -2.5) -1 else 0
        if (dir == 0) return FloorSpan(0, 0, 0, 0)
        val a = kotlin.math.abs(dAlt)
        // The span runs from the count at the tallest floor height to the count at the shortest.
        // For example, 10 m gives low floor(10/4.5)=2, high ceil(10/3)=4, and mid
        // round(10/3.75)=3, which is kept inside 2..4.
        val low = maxOf(1, kotlin.math.floor(a / maxHeightM).toInt())
        val high = maxOf(low, kotlin.math.ceil(a / minHeightM).toInt())
        val mid = minOf(high, maxOf(low, Math.round(a / ((minHeightM + maxHeightM) / 2.0)).toInt()))
        return FloorSpan(floors = mid, low = low, high = high, direction = dir)
    }

    /**
     * Great-circle distance in metres, computed with the haversine formula on a sphere of radius
     * 6,371 km.
     */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /**
     * Returns the floor of the nearest entry within radiusM, or null when no entry lies that
     * close, including for an empty list.
     */
    fun recallFloor(entries: List<FloorMemory>, lat: Double, lon: Double, radiusM: Double = 80.0): Int? {
        val memory = entries.filter { distanceM(it.lat, it.lon, lat, lon) <= radiusM }
            .minByOrNull { distanceM(it.lat, it.lon, lat, lon) } ?: return null
        return memory.floor
    }

    fun recallFloorHeight(entries: List<FloorMemory>, lat: Double, lon: Double, radiusM: Double = 80.0): Double? {
        val memory = entries.filter { distanceM(it.lat, it.lon, lat, lon) <= radiusM }
            .minByOrNull { distanceM(it.lat, it.lon, lat, lon) } ?: return null
        return memory.floorHeightM
    }

    fun rememberFloor(
        entries: List<FloorMemory>,
        lat: Double,
        lon: Double,
        floor: Int,
        floorHeightM: Double? = null,
        radiusM: Double = 80.0,
        cap: Int = 16
    ): List<FloorMemory> {
        // An omitted height is inherited from the nearest entry within radiusM, looked up before
        // those entries are dropped below.
        val inherited = floorHeightM ?: recallFloorHeight(entries, lat, lon, radiusM)
        val kept = entries.filter { distanceM(it.lat, it.lon, lat, lon) > radiusM }
        // The new entry goes first and replaces every entry within radiusM, so entries are ordered
        // new entry first. take(cap) then cuts the tail beyond cap.
        return (listOf(FloorMemory(lat, lon, floor, inherited)) + kept).take(cap)
    }

    /** parse_floor_token: bóc tầng từ các dòng chữ. */
    fun parseFloorToken(lines: List<String>): Int? {
        // Lines are scanned in order, and the first strong match decides. A P-number such as P3 is
        // only a fallback: the first one seen is kept and returned if no line gives a stronger
        // match.
        var weakFallback: Int? = null
        for (raw in lines) {
            val s = fold(raw)
            // Basement keywords are tried before level keywords, so text folded to TANG HAM 2
            // yields -2 instead of 2 via TANG. The number is forced negative whatever its sign.
            val basementWords = listOf("BASEMENT", "TANG HAM", "HAM")
            val lc = firstIntAfter(basementWords, s)
            if (lc != null) return clampFloor(-kotlin.math.abs(lc))
            val levelWords = listOf("LEVEL", "FLOOR", "LVL", "TANG", "LAU", "STOREY")
            val l = firstIntAfter(levelWords, s)
            if (l != null) return clampFloor(l)
            val gwords = listOf("GROUND", "TRET", "GF", "G/F")
            if (matchesWord(s, gwords)) return 0

            // Token patterns: B2 or B-2 is a basement, L3 or 3F is a floor, G, GF and LG map to 0,
            // and UG and M map to 1.
            for (tok in tokens(s)) {
                Regex("^B[- ]?([0-9]{1,2})$").find(tok)?.let { return clampFloor(-it.groupValues[1].toInt()) }
                Regex("^L[- ]?([0-9]{1,2})$").find(tok)?.let { return clampFloor(it.groupValues[1].toInt()) }
                when (tok) {
                    "G", "GF", "LG" -> return 0
                    "UG", "M" -> return 1
                }
                Regex("^([0-9]{1,2})[FL]$").find(tok)?.let { return clampFloor(it.groupValues[1].toInt()) }
                if (weakFallback == null) {
                    Regex("^P([0-9]{1,2})$").find(tok)
                        ?.let { weakFallback = clampFloor(it.groupValues[1].toInt()) }
                }
            }
        }
        return weakFallback
    }

    fun fold(s: String): String {
        // Decomposes to NFD and strips combining marks so accented letters lose their diacritics.
        // đ has no decomposition, so it is replaced by hand. The root locale keeps uppercasing
        // independent of the device language.
        val n = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace('đ', 'd').replace('Đ', 'D')
        return n.uppercase(Locale.ROOT)
    }

    /**
     * Hyphens stay inside tokens, so B-2 remains one token for the patterns in parseFloorToken.
     */
    private fun tokens(s: String) = s.split(Regex("[^A-Za-z0-9-]+")).filter { it.isNotEmpty() }

    private fun matchesWord(s: String, words: List<String>) = tokens(s).any { it in words }

    private fun firstIntAfter(keywords: List<String>, s: String): Int? {
        for (kw in keywords) {
            // The keyword must start the string or follow a non-alphanumeric character, and may be
            // followed by spaces, colons, # or hyphens. Only one or two digits are captured.
            // Keywords are tried in list order, so the first listed keyword that matches wins even
            // if another appears earlier in the text.
            val m = Regex("(?:^|[^A-Z0-9])${Regex.escape(kw)}[ :#-]*([0-9]{1,2})").find(s)
            if (m != null) return m.groupValues[1].toInt()
        }
        return null
    }
}
