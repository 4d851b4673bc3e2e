/*
 * Holds one saved parking spot for a vehicle and converts it to and from an org.json object for
 * storage. toJson writes each nullable field only when it has a value. fromJson reads the same
 * keys back and turns absent ones into null or a fixed default.
 */
package com.cysator.app.data

import java.util.UUID
import org.json.JSONObject

/**
 * Only carFloor, note and distanceM must be given. The id and savedAt default to a new UUID and
 * the current time when the record is built.
 */
data class ParkingRecord(
    val id: String = UUID.randomUUID().toString(),
    val vehicleId: String? = null,
    val vehicleName: String = "Car",
    val categoryRaw: String = "CAR",
    val savedAt: Long = System.currentTimeMillis(),
    val carFloor: Int,                   // remembered floor number
    val bay: String? = null,
    val note: String,
    val distanceM: Double,               // metres
    val photoFileName: String? = null,
    val voiceFileName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val address: String? = null,
    val reminderAt: Long? = null,
    val timerExpiresAt: Long? = null,
    val cost: Double? = null,
    val parkPressureHpa: Double? = null,    // barometer at park
    val entryPressureHpa: Double? = null,   // barometer at entry
) {
    /**
     * Recomputed from categoryRaw on every read and never written to JSON, so only the raw string
     * is persisted.
     */
    val category: VehicleCategory get() = VehicleCategory.from(categoryRaw)

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        vehicleId?.let { put("vehicleId", it) }
        put("vehicleName", vehicleName)
        put("categoryRaw", categoryRaw)
        put("savedAt", savedAt)
        put("carFloor", carFloor)
        bay?.let { put("bay", it) }
        put("note", note)
        put("distanceM", distanceM)
        // Four keys differ from their property names (photo, voice, lat, lon), and fromJson must
        // read these same short keys or those values are lost.
        photoFileName?.let { put("photo", it) }
        voiceFileName?.let { put("voice", it) }
        latitude?.let { put("lat", it) }
        longitude?.let { put("lon", it) }
        address?.let { put("address", it) }
        reminderAt?.let { put("reminderAt", it) }
        timerExpiresAt?.let { put("timerExpiresAt", it) }
        cost?.let { put("cost", it) }
        parkPressureHpa?.let { put("parkPressureHpa", it) }
        entryPressureHpa?.let { put("entryPressureHpa", it) }
    }

    companion object {
        /**
         * Every key is optional. A missing id or savedAt gets a fresh UUID or the current time, so
         * parsing the same id-less object twice yields two different ids. Nullable numbers are
         * checked with has() first because optDouble and optLong without a default give NaN or 0
         * for an absent key instead of null.
         */
        fun fromJson(o: JSONObject): ParkingRecord = ParkingRecord(
            id = o.optString("id", UUID.randomUUID().toString()),
            vehicleId = o.optStringOrNull("vehicleId"),
            vehicleName = o.optString("vehicleName", "Car"),
            categoryRaw = o.optString("categoryRaw", "CAR"),
            savedAt = o.optLong("savedAt", System.currentTimeMillis()),
            carFloor = o.optInt("carFloor", 0),
            bay = o.optStringOrNull("bay"),
            note = o.optString("note", ""),
            distanceM = o.optDouble("distanceM", 0.0),
            photoFileName = o.optStringOrNull("photo"),
            voiceFileName = o.optStringOrNull("voice"),
            latitude = if (o.has("lat")) o.optDouble("lat") else null,
            longitude = if (o.has("lon")) o.optDouble("lon") else null,
            address = o.optStringOrNull("address"),
            reminderAt = if (o.has("reminderAt")) o.optLong("reminderAt") else null,
            timerExpiresAt = if (o.has("timerExpiresAt")) o.optLong("timerExpiresAt") else null,
            cost = if (o.has("cost")) o.optDouble("cost") else null,
            parkPressureHpa = if (o.has("parkPressureHpa")) o.optDouble("parkPressureHpa") else null,
            entryPressureHpa = if (o.has("entryPressureHpa")) o.optDouble("entryPressureHpa") else null,
        )
    }
}
