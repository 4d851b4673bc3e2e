package com.cysator.app.data

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.cysator.core.FloorEstimator

/**
 * On-device OCR for the bay / level sign using ML Kit.
 */
object BayOcr {

    // Matches short bay labels like B-12, P 23, A12B, or the bare 001.
    private val regex = Regex("([A-Z]{0,2}[ -]?[0-9]{1,3}[A-Z]?)")

    /** Best bay label found in OCR text, or null. */
    fun bestBay(text: String): String? {
        for (line in text.split("\n")) {
            // A floor token on the sign is "LEVEL 2", not a bay. Skip such lines so the
            // level number can't be read as a bay label.
            if (FloorEstimator.parseFloorToken(listOf(line)) != null &&
                Regex("LEVEL|FLOOR|TANG|LAU|HAM|BASEMENT|GROUND|TRET")
                    .containsMatchIn(FloorEstimator.fold(line))
            ) continue
            // The pattern only knows capital letters, so the line is uppercased first; the first
            // qualifying match on the earliest line wins.
            val m = regex.findAll(line.uppercase()).firstOrNull {
                // Spaces are dropped but hyphens kept, so "P 23" becomes "P23" (3 chars) while
                // "AB-123C" stays 7 and fails the 2..6 limit; a lone "5" fails too.
                val s = it.groupValues[1].replace(" ", "")
                // A bay is short and carries a number. "GROUND", "LEVEL"… are words, not bays.
                s.length in 2..6 && s.any { c -> c.isDigit() }
            }
            if (m != null) return m.groupValues[1].replace(" ", "")
        }
        return null
    }

    /** Best floor token found in OCR text, or null (delegates to [FloorEstimator]). */
    fun bestFloor(text: String): Int? = FloorEstimator.parseFloorToken(text.split("\n"))

    /**
     * Runs OCR on the sign photo and returns the best bay found, the floor token if the
     * sign spelled out a level, and the complex's visible timings parsed from the sign
     * text (e.g. "Weekdays 7:30am-5pm").
     */
    fun detect(bitmap: Bitmap, onResult: (bay: String?, floor: Int?, schedule: SignSchedule?) -> Unit) {
        // Synchronous throws from building the client or the image or starting recognition also
        // report all-null results.
        runCatching {
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            // Rotation 0: the bitmap is taken as already upright.
            val image = InputImage.fromBitmap(bitmap, 0)
            recognizer.process(image)
                .addOnSuccessListener { text ->
                    val t = text.text
                    onResult(bestBay(t), bestFloor(t), SignSchedule.parse(t.split("\n")))
                }
                .addOnFailureListener { onResult(null, null, null) }
                .addOnCompleteListener { recognizer.close() }
        }.onFailure { onResult(null, null, null) }
    }
}
