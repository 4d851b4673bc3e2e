/*
 * Loads vehicle brand and model lists from bundled JSON assets on a background thread and serves
 * them by category, with logo bitmaps decoded on demand. ensureLoaded first reads name-to-slug
 * pairs, then car models, then supplement groups that append to the same per-brand lists, and last
 * builds sorted brand lists whose slugs come from the logo map. The ready flag is Compose state,
 * set on the main thread after loading ends whether or not parsing failed. Until finalizeBrands
 * runs, brands returns empty lists.
 */
package com.cysator.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Araba/motor/bisiklet markaları ve modellerinin yerel havuzu.
 *
 * Modeller car-brands / catalog-supplement assets'lerinden gelir; marka adları car-logos.json ile
 * logo slug'larına eşlenir. Logolar assets/catalog/logos/{slug}.png altında. Hiç ağ yok.
 */
object CatalogStore {

    /**
     * Held as Compose state so UI that reads ready recomposes when loading finishes.
     */
    private val _ready = mutableStateOf(false)
    val ready: Boolean get() = _ready.value

    /**
     * Set before the thread starts, so a second call never starts another load and a failed load
     * is never retried.
     */
    private var loaded = false

    /**
     * Keys are lowercased with Locale.ROOT so logoSlug matches regardless of letter case.
     */
    private val logoSlugByName = HashMap<String, String>()          // marka adı küçük-harf -> slug
    private val carModels = HashMap<String, MutableList<String>>()
    private val motorbikeModels = HashMap<String, MutableList<String>>()
    private val bicycleModels = HashMap<String, MutableList<String>>()

    private var carBrands: List<CatalogBrand> = emptyList()
    private var motorbikeBrands: List<CatalogBrand> = emptyList()
    private var bicycleBrands: List<CatalogBrand> = emptyList()

    // Decoded-logo cache keyed by slug (Bitmap or null=missing)
    private val logoCache = HashMap<String, Bitmap?>()

    // Marka-adı takma adları: küçük-harf ad -> logo slug'ı
    private val aliases = mapOf(
        "bmw motorrad" to "bmw",
        "mercedes-amg" to "mercedes-benz"
    )

    /** Kataloğu arka planda bir kere yükle; bitince (hata olsa da) ready true olur. */
    fun ensureLoaded(context: Context) {
        if (loaded) return
        loaded = true
        val app = context.applicationContext
        // runCatching swallows any asset or JSON error, so a failure midway keeps whatever was
        // parsed so far and the ready post below still runs.
        Thread {
            runCatching {
                loadLogos(app)
                loadCarBrands(app)
                loadSupplement(app)
                finalizeBrands()
            }
            // Posting to the main looper makes the state write happen on the main thread rather
            // than the loader thread.
            Handler(Looper.getMainLooper()).post { _ready.value = true }
        }.apply { name = "catalog-load"; priority = Thread.NORM_PRIORITY - 1 }.start()
    }

    /** Kategori için tüm markalar, alfabetik sıralı. */
    fun brands(category: VehicleCategory): List<CatalogBrand> = when (category) {
        VehicleCategory.CAR -> carBrands
        VehicleCategory.MOTORBIKE -> motorbikeBrands
        VehicleCategory.BICYCLE -> bicycleBrands
        VehicleCategory.ITEM -> emptyList()
    }

    /** Bu markanın kategorideki modelleri; yoksa boş liste. */
    fun models(brand: String, category: VehicleCategory): List<String> = when (category) {
        // Lookup uses the exact brand string from the assets, unlike logoSlug, which lowercases
        // first.
        VehicleCategory.CAR -> carModels[brand].orEmpty()
        VehicleCategory.MOTORBIKE -> motorbikeModels[brand].orEmpty()
        VehicleCategory.BICYCLE -> bicycleModels[brand].orEmpty()
        VehicleCategory.ITEM -> emptyList()
    }

    /** Logo slug'ı bul. */
    fun logoSlug(brand: String?): String? {
        val k = brand?.lowercase(Locale.ROOT) ?: return null
        // The logo map wins over aliases; for example "BMW Motorrad" becomes "bmw motorrad" and,
        // if car-logos.json has no such name, falls back to slug "bmw".
        return logoSlugByName[k] ?: aliases[k]
    }

    /** Logo PNG'yi assets'ten çöz ve önbelleğe al; bulunamazsa null. */
    fun logo(context: Context, slug: String?): Bitmap? {
        if (slug == null) return null
        // Decoded bitmaps are kept per slug; a failed open or decode yields null instead of
        // throwing.
        return logoCache.getOrPut(slug) {
            runCatching {
                context.assets.open("catalog/logos/$slug.png").use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
    }

    // ---------------- assets'i parse et ----------------

    private fun readAsset(context: Context, name: String): String =
        context.assets.open("catalog/$name").bufferedReader().use { it.readText() }

    private fun loadLogos(context: Context) {
        val arr = JSONArray(readAsset(context, "car-logos.json"))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A later entry whose lowercased name repeats an earlier one overwrites its slug.
            logoSlugByName[o.getString("name").lowercase(Locale.ROOT)] = o.getString("slug")
        }
    }

    private fun loadCarBrands(context: Context) {
        val arr = JSONArray(readAsset(context, "car-brands.json"))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val brand = o.getString("brand")
            val models = o.getJSONArray("models")
            // getOrPut merges repeated brand entries into one model list.
            val list = carModels.getOrPut(brand) { mutableListOf() }
            for (j in 0 until models.length()) {
                list.add(models.getJSONObject(j).getString("name"))
            }
        }
    }

    /**
     * Runs after loadCarBrands, so supplement car models are appended after those from
     * car-brands.json for the same brand.
     */
    private fun loadSupplement(context: Context) {
        val o = JSONObject(readAsset(context, "catalog-supplement.json"))
        loadSupplementGroups(o, "cars", carModels)
        loadSupplementGroups(o, "motorbikes", motorbikeModels)
        loadSupplementGroups(o, "bicycles", bicycleModels)
    }

    private fun loadSupplementGroups(o: JSONObject, key: String, into: HashMap<String, MutableList<String>>) {
        // A missing category key is skipped rather than failing the whole load.
        val arr = o.optJSONArray(key) ?: return
        for (i in 0 until arr.length()) {
            val g = arr.getJSONObject(i)
            val brand = g.getString("brand")
            val models = g.getJSONArray("models")
            val list = into.getOrPut(brand) { mutableListOf() }
            // Supplement models are plain strings, whereas car-brands.json models are objects with
            // a name field.
            for (j in 0 until models.length()) list.add(models.getString(j))
        }
    }

    /**
     * Must run after loadLogos because each slug comes from logoSlug; sorted() is case-sensitive,
     * so "Zeta" sorts before "alpha".
     */
    private fun finalizeBrands() {
        carBrands = carModels.keys.sorted().map { CatalogBrand(it, logoSlug(it)) }
        motorbikeBrands = motorbikeModels.keys.sorted().map { CatalogBrand(it, logoSlug(it)) }
        bicycleBrands = bicycleModels.keys.sorted().map { CatalogBrand(it, logoSlug(it)) }
    }
}
