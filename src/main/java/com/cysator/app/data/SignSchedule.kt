package com.cysator.app.data

import java.text.Normalizer
import java.util.Calendar
import java.util.Locale

/**
 * Parses the schedule printed on no-parking signs into a concrete
 * weekday + time, so the app can remind the user shortly before the
 * enforcement window starts.
 */
data class SignSchedule(val weekday: Int, val hour: Int, val minute: Int) {

    /** The reminder time (hour, minute) [leadMinutes] before enforcement, clamped at midnight. */
    fun reminderTime(leadMinutes: Int = 30): Pair<Int, Int> {
        // Clamped so an early start never wraps to the previous day, e.g. 7:15 with 30 min lead
        // gives 405 → (6, 45), but 0:10 gives (0, 0).
        val total = (hour * 60 + minute - leadMinutes).coerceAtLeast(0)
        return (total / 60) to (total % 60)
    }

    companion object {
        // Calendar.SUNDAY = 1 … Calendar.SATURDAY = 7
        fun parse(lines: List<String>): SignSchedule? {
            val joined = lines.joinToString(" ")
                .uppercase(Locale.ROOT)
                .let { raw ->
                    // Strip Vietnamese diacritics + đ for robust matching
                    val n = Normalizer.normalize(raw, Normalizer.Form.NFD)
                    // NFD splits accented letters into base letter plus combining marks, which are
                    // then dropped; Đ has no decomposition, so it is mapped by hand.
                    n.replace("\\p{Mn}+".toRegex(), "").replace('Đ', 'D')
                }

            // Day of week: "THU 2".."THU 7" form, or T2..T7, or English
            val weekday: Int = run {
                // The digit is used directly as the Calendar constant (2 = MONDAY … 7 = SATURDAY).
                // This must run before the English list, where "THU" would mean Thursday.
                val thuMatch = Regex("THU\\s*([2-7])").find(joined)?.groupValues?.get(1)?.toInt()
                if (thuMatch != null) return@run thuMatch
                if (Regex("\\bCHU\\s*NHAT\\b").containsMatchIn(joined) || Regex("\\bCN\\b").containsMatchIn(joined)) return@run Calendar.SUNDAY
                val tMatch = Regex("\\bT([2-7])\\b").find(joined)?.groupValues?.get(1)?.toInt()
                if (tMatch != null) return@run tMatch
                val engDays = listOf(
                    "SUN" to Calendar.SUNDAY, "MON" to Calendar.MONDAY,
                    "TUE" to Calendar.TUESDAY, "WED" to Calendar.WEDNESDAY,
                    "THU" to Calendar.THURSDAY, "FRI" to Calendar.FRIDAY,
                    "SAT" to Calendar.SATURDAY
                )
                // Only a leading word boundary, so "MONDAY" also matches; the first day in list
                // order wins, and no day at all makes parse return null.
                return@run engDays.firstOrNull { joined.contains(Regex("\\b${it.first}")) }?.second
                    ?: return null
            }

            // Start time of the range, e.g. "19-22h" or "7h00-20h00". Day numbers such as "THU 2" or
            // "T2" are taken out first, so a day range "T2-T6" is not read as a time.
            val times = joined.replace(Regex("\\b(?:THU\\s*|T)[2-7]\\b"), " ")
            val rangeMatch =
                Regex("(\\d{1,2})\\s*(?:[H:.](\\d{2}))?\\s*(AM|PM)?\\s*[-–—]").find(times)
                    ?: Regex("(\\d{1,2})\\s*[H:.]\\s*(\\d{2})?\\s*(AM|PM)?").find(times)
                    ?: Regex("(\\d{1,2})\\s*(AM|PM)").find(times) ?: return null

            var h = rangeMatch.groupValues[1].toIntOrNull() ?: return null
            val min = rangeMatch.groupValues.getOrNull(2)?.takeIf { it.isNotEmpty() }?.toIntOrNull() ?: 0
            // PM adds 12 only to hours below 12, e.g. "7PM-" gives 19; "12AM" is midnight.
            if (rangeMatch.value.contains("PM") && h < 12) h += 12
            if (rangeMatch.value.contains("AM") && h == 12) h = 0
            // Rejects matches such as "25H" or "7H75".
            if (h !in 0..23 || min !in 0..59) return null

            return SignSchedule(weekday, h, min)
        }
    }
}
