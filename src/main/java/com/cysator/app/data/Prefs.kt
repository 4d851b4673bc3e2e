/*
 * Keeps the app's local state in one object: vehicles, the active vehicle id, one current parking
 * record per vehicle, a capped history, settings, learned floor memory and JPEG photos under
 * filesDir/photos. Lists and maps are stored as JSON strings in one SharedPreferences file, so
 * each read re-parses the whole string and each write re-serializes the whole collection. Updates
 * therefore run as read, change, then write, as in currentMap followed by saveCurrentMap. The
 * premium flag lives in a second preferences file. History records name photo files, and trimming
 * or clearing history deletes those files.
 */
package com.cysator.app.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.cysator.core.FloorEstimator
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single on-device store for:
 *  - SharedPreferences: vehicles, active vehicle, current parking (per vehicle), settings.
 *  - JPEG photos: saved to the app files dir, re-encoded via Bitmap.compress.
 */
object Prefs {
    /**
     * Name of the main preferences file that holds every key below except the premium flag.
     */
    private const val FILE = "cysator"
    private const val KEY_VEHICLES = "vehicles_json"
    private const val KEY_ACTIVE = "active_vehicle"
    private const val KEY_CURRENT_MAP = "current_by_vehicle_json" // Map vehicleId -> record
    private const val KEY_HISTORY = "history_json"
    private const val KEY_ONBOARDED = "onboarded"
    private const val KEY_CAR_BT = "car_bt_id"
    private const val KEY_BG = "background_detection"
    private const val KEY_PREMIUM = "premium"
    private const val KEY_PERMS_ASKED = "perms_asked"
    private const val KEY_FLOOR_MEM = "floor_memory_json"
    /**
     * History keeps only this many newest records, and the photo files of the records dropped past
     * it are deleted in saveHistory.
     */
    private const val HISTORY_LIMIT = 30

    /** Free-tier scan limit. */
    const val FREE_SCAN_LIMIT = 3

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ---- Vehicles ----
    fun loadVehicles(c: Context): List<Vehicle> {
        // A missing key gives an empty list, and so does malformed JSON or any entry that
        // Vehicle.fromJson rejects, because runCatching covers the whole parse.
        val raw = prefs(c).getString(KEY_VEHICLES, null) ?: return emptyList()
        return runCatching {
            JSONArray(raw).let { arr -> (0 until arr.length()).map { Vehicle.fromJson(arr.getJSONObject(it)) } }
        }.getOrDefault(emptyList())
    }

    fun saveVehicles(c: Context, vehicles: List<Vehicle>) {
        // Replaces the stored list as a whole and keeps the caller's order.
        val arr = JSONArray().apply { vehicles.forEach { put(it.toJson()) } }
        prefs(c).edit().putString(KEY_VEHICLES, arr.toString()).apply()
    }

    fun activeVehicleId(c: Context): String? = prefs(c).getString(KEY_ACTIVE, null)
    /**
     * Writing null with putString removes the key, so a later read returns null.
     */
    fun setActiveVehicleId(c: Context, id: String?) {
        prefs(c).edit().putString(KEY_ACTIVE, id).apply()
    }

    // ---- Current parking, per vehicle ----
    private fun currentMap(c: Context): MutableMap<String, ParkingRecord> {
        val raw = prefs(c).getString(KEY_CURRENT_MAP, null) ?: return mutableMapOf()
        return runCatching {
            val o = JSONObject(raw)
            val map = mutableMapOf<String, ParkingRecord>()
            // Each key is a vehicle id, and one bad entry makes the whole map come back empty.
            o.keys().forEach { map[it] = ParkingRecord.fromJson(o.getJSONObject(it)) }
            map
        }.getOrDefault(mutableMapOf())
    }

    private fun saveCurrentMap(c: Context, map: Map<String, ParkingRecord>) {
        val o = JSONObject()
        map.forEach { (k, v) -> o.put(k, v.toJson()) }
        prefs(c).edit().putString(KEY_CURRENT_MAP, o.toString()).apply()
    }

    fun currentParking(c: Context, vehicleId: String): ParkingRecord? = currentMap(c)[vehicleId]

    fun saveCurrentParking(c: Context, record: ParkingRecord, vehicleId: String) {
        // Replaces any earlier record for this vehicle and rewrites the other vehicles' entries
        // unchanged.
        val m = currentMap(c); m[vehicleId] = record; saveCurrentMap(c, m)
    }

    fun clearCurrentParking(c: Context, vehicleId: String) {
        // An id that is not present still rewrites the map as it was.
        val m = currentMap(c); m.remove(vehicleId); saveCurrentMap(c, m)
    }

    // ---- History (single list, newest first) ----
    fun history(c: Context): List<ParkingRecord> {
        val raw = prefs(c).getString(KEY_HISTORY, null) ?: return emptyList()
        return runCatching {
            JSONArray(raw).let { arr -> (0 until arr.length()).map { ParkingRecord.fromJson(arr.getJSONObject(it)) } }
        }.getOrDefault(emptyList())
    }

    /**
     * Example: with 32 records, the records at indexes 30 and 31 lose their photo files and only
     * the first 30 are stored.
     */
    fun saveHistory(c: Context, records: List<ParkingRecord>) {
        // Drop and clean up photos beyond the limit.
        records.drop(HISTORY_LIMIT).forEach { it.photoFileName?.let { f -> photoFile(c, f).delete() } }
        val arr = JSONArray().apply { records.take(HISTORY_LIMIT).forEach { put(it.toJson()) } }
        prefs(c).edit().putString(KEY_HISTORY, arr.toString()).apply()
    }

    fun pushHistory(c: Context, record: ParkingRecord) {
        val list = history(c).toMutableList()
        // Matching on id lets a re-pushed record move to the front instead of appearing twice: [A,
        // B, C] plus an updated B gives [B', A, C].
        list.removeAll { it.id == record.id }
        list.add(0, record)
        saveHistory(c, list)
    }

    // ---- Onboarding ----
    fun hasOnboarded(c: Context): Boolean = prefs(c).getBoolean(KEY_ONBOARDED, false)
    fun setOnboarded(c: Context, v: Boolean) { prefs(c).edit().putBoolean(KEY_ONBOARDED, v).apply() }

    // ---- Settings ----
    fun carBluetoothId(c: Context): String = prefs(c).getString(KEY_CAR_BT, "") ?: ""
    fun setCarBluetoothId(c: Context, v: String) { prefs(c).edit().putString(KEY_CAR_BT, v).apply() }

    fun debugOverlay(c: Context): Boolean = prefs(c).getBoolean("debug_overlay", false)
    fun setDebugOverlay(c: Context, v: Boolean) { prefs(c).edit().putBoolean("debug_overlay", v).apply() }

    fun backgroundDetection(c: Context): Boolean = prefs(c).getBoolean(KEY_BG, true)
    fun setBackgroundDetection(c: Context, v: Boolean) { prefs(c).edit().putBoolean(KEY_BG, v).apply() }

    // ---- App language ----
    fun appLanguage(c: Context): String = prefs(c).getString("app_language", "") ?: ""
    fun setAppLanguage(c: Context, tag: String) { prefs(c).edit().putString("app_language", tag).apply() }

    // ---- Free-tier metering ----
    fun freeScansUsed(c: Context): Int = prefs(c).getInt("free_scans_used", 0)
    /**
     * Reads the stored count and writes it plus one, so the first call stores 1.
     */
    fun incFreeScans(c: Context) { prefs(c).edit().putInt("free_scans_used", freeScansUsed(c) + 1).apply() }

    // ---- Recurring reminder ----
    fun recurEnabled(c: Context): Boolean = prefs(c).getBoolean("recur_enabled", false)
    fun setRecurEnabled(c: Context, v: Boolean) { prefs(c).edit().putBoolean("recur_enabled", v).apply() }
    fun recurDays(c: Context): String = prefs(c).getString("recur_days", "") ?: ""
    fun setRecurDays(c: Context, csv: String) { prefs(c).edit().putString("recur_days", csv).apply() }
    /**
     * Defaults to 8:00 until setRecurTime is called.
     */
    fun recurHour(c: Context): Int = prefs(c).getInt("recur_hour", 8)
    fun recurMinute(c: Context): Int = prefs(c).getInt("recur_min", 0)
    fun setRecurTime(c: Context, h: Int, m: Int) {
        // Both values go in one edit, so they are applied together.
        prefs(c).edit().putInt("recur_hour", h).putInt("recur_min", m).apply()
    }

    // ---- Permissions ----
    fun permissionsAsked(c: Context): Boolean = prefs(c).getBoolean(KEY_PERMS_ASKED, false)
    fun setPermissionsAsked(c: Context, v: Boolean) { prefs(c).edit().putBoolean(KEY_PERMS_ASKED, v).apply() }

    // ---- Premium (kept in a separate preferences file) ----
    private const val ENTITLEMENT_FILE = "wheria_entitlement"
    private fun entitlementPrefs(c: Context): SharedPreferences =
        c.getSharedPreferences(ENTITLEMENT_FILE, Context.MODE_PRIVATE)

    /**
     * Because it sits in its own file, removing keys from the main file leaves this flag alone,
     * and deleteAllData clears it separately.
     */
    fun isPremium(c: Context): Boolean = entitlementPrefs(c).getBoolean(KEY_PREMIUM, false)
    fun setPremium(c: Context, v: Boolean) {
        entitlementPrefs(c).edit().putBoolean(KEY_PREMIUM, v).apply()
    }

    // ---- Learned floor-height memory ----
    fun floorMemory(c: Context): List<FloorEstimator.FloorMemory> {
        val raw = prefs(c).getString(KEY_FLOOR_MEM, null) ?: return emptyList()
        return runCatching {
            JSONArray(raw).let { a ->
                (0 until a.length()).map {
                    val o = a.getJSONObject(it)
                    // lat, lon and floor are required, and one missing value empties the whole
                    // list, while an absent floorHeightM becomes null.
                    FloorEstimator.FloorMemory(
                        o.getDouble("lat"), o.getDouble("lon"), o.getInt("floor"),
                        if (o.has("floorHeightM")) o.getDouble("floorHeightM") else null
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveFloorMemory(c: Context, list: List<FloorEstimator.FloorMemory>) {
        val a = JSONArray().apply {
            list.forEach {
                put(JSONObject().put("lat", it.lat).put("lon", it.lon).put("floor", it.floor).apply {
                    // A null height is left out rather than written, which the has() check on read
                    // relies on.
                    it.floorHeightM?.let { h -> put("floorHeightM", h) }
                })
            }
        }
        prefs(c).edit().putString(KEY_FLOOR_MEM, a.toString()).apply()
    }

    // ---- Export / delete ----
    fun exportJson(c: Context): String {
        // Builds a snapshot of vehicles, current records by vehicle id and history under schema 1,
        // indented by two spaces. Settings, premium state, floor memory and image bytes are not
        // included.
        val root = JSONObject()
        root.put("app", "Wheria")
        root.put("schema", 1)
        val vehicles = JSONArray().apply { loadVehicles(c).forEach { put(it.toJson()) } }
        root.put("vehicles", vehicles)
        val cur = JSONObject().apply { currentMap(c).forEach { (k, v) -> put(k, v.toJson()) } }
        root.put("currentByVehicle", cur)
        val hist = JSONArray().apply { history(c).forEach { put(it.toJson()) } }
        root.put("history", hist)
        return root.toString(2)
    }

    fun deleteAllData(c: Context) {
        // Runs first because it reads the stored history to find photo names before it removes the
        // history key.
        clearHistory(c)
        // Removes only the keys listed here, so values such as floor memory, language, reminder
        // settings, scan count and the permissions flag stay.
        prefs(c).edit()
            .remove(KEY_VEHICLES)
            .remove(KEY_ACTIVE)
            .remove(KEY_CURRENT_MAP)
            .remove(KEY_CAR_BT)
            .remove(KEY_BG)
            .remove(KEY_ONBOARDED)
            .apply()
        entitlementPrefs(c).edit().clear().apply() // also forget the unlock
        // Deletes the whole photos folder, including photos of current parking records, and any
        // exception is swallowed.
        runCatching { photosDir(c).deleteRecursively() }
    }

    // ---- Photos ----
    private fun photosDir(c: Context): File = File(c.filesDir, "photos").apply { mkdirs() }

    /**
     * Resolves the name inside the photos folder, and the file need not exist yet.
     */
    fun photoFile(c: Context, name: String): File = File(photosDir(c), name)

    fun savePhoto(c: Context, bitmap: Bitmap, name: String): String {
        val file = photoFile(c, name)
        // Encodes at JPEG quality 80 and overwrites any file with the same name. The name is
        // returned so the caller can store it on a record.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return name
    }

    fun clearHistory(c: Context) {
        // Delete history photos, then the history itself.
        history(c).forEach { it.photoFileName?.let { f -> photoFile(c, f).delete() } }
        prefs(c).edit().remove(KEY_HISTORY).apply()
    }

    fun loadPhoto(c: Context, name: String?): Bitmap? {
        if (name == null) return null
        val f = photoFile(c, name)
        // A missing file gives null before decoding is tried, and decodeFile also returns null for
        // data it cannot decode.
        if (!f.exists()) return null
        return runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
    }
}
