package com.cysator.app.ui

import android.app.Application
import android.graphics.Bitmap
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cysator.app.R
import com.cysator.app.data.BayOcr
import com.cysator.app.data.BillingManager
import com.cysator.app.data.CatalogStore
import com.cysator.app.data.LiveTracker
import com.cysator.app.data.LocaleUtil
import com.cysator.app.data.ParkingRecord
import com.cysator.app.data.Prefs
import com.cysator.app.data.SignSchedule
import com.cysator.app.data.Vehicle
import com.cysator.app.data.VehicleCategory
import com.cysator.app.data.VoiceMemo
import com.cysator.app.data.WearBridge
import com.cysator.app.sensing.Reminders
import com.cysator.app.sensing.WidgetUpdater
import com.cysator.core.FloorEstimator
import com.cysator.core.NavigationSnapshot
import com.cysator.core.observedFloorHeightM
import com.cysator.core.reAnchoredParkHpa
import com.cysator.sensing.ParkForegroundService
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single source of truth for the app. Holds the multi-vehicle garage, the
 * parking state machine (idle → parked → navigating → arrived), the parking
 * history, and the live navigation engine.
 *
 * Persistence:
 *  - Vehicles, the active parking and history survive restarts via [Prefs].
 */
class ParkViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Transitions: saving moves to PARKED, startFindingCar only from PARKED, arrival to ARRIVED,
     * stopNavigating back to PARKED, clearing to IDLE.
     */
    enum class Phase { IDLE, PARKED, NAVIGATING, ARRIVED }
    enum class Route { HOME, GARAGE, ADD_VEHICLE, EDIT_VEHICLE, DETAIL, SETTINGS, HISTORY, PAYWALL, LEGAL, DIAGNOSTICS }

    companion object {
        const val FREE_VEHICLE_LIMIT = 2

        /** Whether the app is in the foreground; auto-park only acts then. */
        @Volatile var foreground = false
    }

    // ---- garage / library state -------------------------------------------
    // Legal docs (privacy / terms / refund) remember the screen they were
    // opened from, so back returns there.
    var route by mutableStateOf(Route.HOME)
    var legalFrom by mutableStateOf(Route.SETTINGS)
    var legalShowTerms by mutableStateOf(false)
    var showAR by mutableStateOf(false)
    /** What the activity's camera or photo picker hands its photo to; kept here across a turn. */
    var pendingPhoto: ((Bitmap) -> Unit)? = null
    var vehicles by mutableStateOf(listOf<Vehicle>()); private set
    var activeVehicleId by mutableStateOf<String?>(null); private set
    var editingVehicle by mutableStateOf<Vehicle?>(null)
    var premium by mutableStateOf(false); private set
    var showPaywall by mutableStateOf(false)
    /**
     * Raised when the user starts guidance without a usable positioning
     * source (GPS park fix or a running sensor session), so the screen
     * says so instead of showing a dead compass.
     */
    var liveGuidanceUnavailable by mutableStateOf(false); private set

    /**
     * Re-arms live return guidance while navigating. Only acts while
     * NAVIGATING, so calling it redundantly is cheap.
     */
    fun ensureLiveGuidance() {
        if (phase != Phase.NAVIGATING || demoMode) return
        val lat = parkLat
        val lon = parkLon
        when {
            lat != null && lon != null && locationGranted -> {
                // Return navigation starts only once; repeated calls just re-arm a stale heading.
                if (!live.returnNavigationActive) {
                    live.startReturnNavigation(lat, lon, carFloor)
                }
                live.rearmHeadingIfStale()
                liveGuidanceUnavailable = false
            }
            // Without GPS, an already running sensor session counts as guidance; with neither, the
            // flag is left as it was.
            isLive && live.isSessionActive -> liveGuidanceUnavailable = false
        }
    }

    var locationGranted by mutableStateOf(false)
    var activityGranted by mutableStateOf(false)

    var phase by mutableStateOf(Phase.IDLE); private set
    var parkedAtMillis by mutableStateOf<Long?>(null); private set
    var carFloor by mutableStateOf(0); private set
    var currentFloor by mutableStateOf(0); private set
    var floorKnown by mutableStateOf(false); private set   // false = paused / needs input
    var distanceM by mutableStateOf(0.0); private set
    var relativeBearing by mutableStateOf(0.0); private set
    var arrowAngle by mutableStateOf(0.0); private set
    var accuracyM by mutableStateOf(0.0); private set
    /** Raw compass accuracy: <0 unknown, 0 unreliable, 1 low, 2 high. */
    var compassAccuracy by mutableStateOf(-1); internal set
    /** No compass available on this device → compass is degraded. */
    var compassMissing by mutableStateOf(false); internal set

    /** True while the live compass reports unreliable or low accuracy. */
    val compassNeedsCalibration: Boolean
        get() = isLive && compassAccuracy in 0..1

    var note by mutableStateOf("")
    var bay by mutableStateOf("")
    /** A level/bay token lifted from the parking-sign photo, awaiting the
     *  user's tap to apply (vision is a suggestion, never silently trusted). */
    var suggestedBay by mutableStateOf<String?>(null); private set
    /** A floor token lifted from the sign photo, awaiting tap — never
     *  auto-applied over a floor the vertical estimator derived. */
    var suggestedFloor by mutableStateOf<Int?>(null); private set
    /** Set when OCR found no bay, floor or schedule on the photo. */
    var ocrNoResult by mutableStateOf(false)
    /** Resolved GPS fix for the current parking spot (null when none/denied). */
    var parkLat by mutableStateOf<Double?>(null); private set
    var address by mutableStateOf<String?>(null); private set
    var parkLon by mutableStateOf<Double?>(null); private set
    var reminderAt by mutableStateOf<Long?>(null); private set

    /** When the meter runs out (null = no timer). The alarm fires
     *  [timerLeadMs] early. */
    var timerExpiresAt by mutableStateOf<Long?>(null); private set

    /** What the user paid, as entered. */
    var cost by mutableStateOf<Double?>(null); private set

    /** File name of the voice memo left for the spot. */
    var voiceFileName by mutableStateOf<String?>(null); private set

    /** Pressure at the spot when parking, the anchor for floor tracking. */
    var parkPressureHpa by mutableStateOf<Double?>(null); internal set

    /** Pressure at the building entry, paired with the park-time pressure. */
    var parkEntryHpa by mutableStateOf<Double?>(null); private set

    /** Live pressure driving floor-travel tracking while navigating. */
    var currentPressureHpa by mutableStateOf<Double?>(null); internal set

    var history by mutableStateOf(listOf<ParkingRecord>()); private set
    var pathPoints by mutableStateOf(listOf<Offset>()); private set
    var photo by mutableStateOf<Bitmap?>(null); private set

    /** True until the user finishes (or skips) onboarding. */
    var showOnboarding by mutableStateOf(false)

    /** Raised when a save or reminder needs the notification permission;
     *  the UI asks for it. */
    var askNotifPermission by mutableStateOf(false)

    var permissionsAsked by mutableStateOf(false)

    val isLive: Boolean get() = live.sensorsAvailable   // live hardware vs simulation fallback
    /** True when navigation has a usable positioning source (GPS or IMU). */
    val canUseLiveGuidance: Boolean get() = parkLat != null || live.isSessionActive

    /** Whether travelled floors can update while navigating (live hardware
     *  needs a barometer). */
    val floorTrackingAvailable: Boolean
        get() = if (isLive) live.barometerAvailable else true

    val currentSpotId: String get() = currentId

    val statusTitle: String
        get() = str(
            when (phase) {
                Phase.IDLE -> if (hasVehicles) R.string.status_not_parked else R.string.status_no_vehicles
                Phase.PARKED -> R.string.status_parked
                Phase.NAVIGATING -> R.string.status_finding
                Phase.ARRIVED -> R.string.status_arrived
            }
        )

    private fun str(id: Int, vararg args: Any): String = LocaleUtil.wrap(getApplication()).getString(id, *args)

    val parkingShareText: String get() {
        val v = activeVehicle
        if (v == null || phase == Phase.IDLE) return str(R.string.share_default)
        return buildString {
            append(str(R.string.share_parked, v.displayName, floorLabel(carFloor)))
            if (bay.isNotBlank()) append(" · $bay")
            if (note.isNotBlank()) append(" — $note")
            parkedAtMillis?.let { append(" ${str(R.string.share_since, DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)))}") }
            address?.takeIf { it.isNotBlank() }?.let { append("\n📍 $it") }
            if (parkLat != null && parkLon != null) {
                append("\n")
                // Locale.US keeps a decimal point whatever the device locale, so the coordinates
                // parse; six decimals is about 0.1 m of latitude.
                append(String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f", parkLat, parkLon))
            }
            append("\n").append(str(R.string.share_footer))
        }
    }

    fun setVoiceMemo(name: String?) {
        // Clearing the memo also deletes its file.
        if (name == null) VoiceMemo.delete(getApplication(), voiceFileName)
        voiceFileName = name
        persist(activeVehicle)
    }

    fun markDemoSession() {
        demoMode = true
    }

    fun setReminder(atMillis: Long?) {
        reminderAt = atMillis
        val v = activeVehicle ?: return
        if (atMillis != null) {
            // Reminders need the notification permission; the UI asks for it.
            askNotifPermission = true
            Reminders.schedule(getApplication(), v.id, v.displayName, floorLabel(carFloor), atMillis)
        } else {
            Reminders.cancel(getApplication(), v.id)
        }
        persist(v)
    }

    /**
     * Example: 15 minutes sets the reminder at now + 900,000 ms.
     */
    fun setReminderInMinutes(min: Int) = setReminder(System.currentTimeMillis() + min * 60_000L)

    /** How long before the meter runs out the timer alarm fires. */
    private val timerLeadMs = 10 * 60_000L

    fun setTimerInMinutes(min: Int) = setTimer(System.currentTimeMillis() + min * 60_000L)

    fun setTimer(expiresAtMillis: Long) {
        val v = activeVehicle ?: return
        timerExpiresAt = expiresAtMillis
        askNotifPermission = true  // an alarm you can't raise helps no one
        // The alarm fires timerLeadMs (10 min) before expiry, but never sooner than 2 s from now.
        // Example: a meter ending in 30 min alarms in 20 min; one ending in 5 min alarms in about
        // 2 s.
        val fireAt = (expiresAtMillis - timerLeadMs).coerceAtLeast(System.currentTimeMillis() + 2_000L)
        Reminders.scheduleTimer(getApplication(), v.id, v.displayName, fireAt)
        persist(v)
    }

    fun clearTimer() {
        timerExpiresAt = null
        activeVehicle?.let { Reminders.cancelTimer(getApplication(), it.id) }
        persist()
    }

    fun logCost(amount: Double?) {
        // Null, zero and negative amounts all clear the cost.
        cost = (amount ?: 0.0).takeIf { it > 0 }
        persist()
    }

    /** Floors between the current position and the car, from the park-time
     *  pressure anchor (re-anchored through the entry pressure when known). */
    fun carFloorSpan(): FloorEstimator.FloorSpan? {
        // Returns null when the anchor, the live pressure or the park time is missing.
        val anchor = parkPressureHpa ?: return null
        val current = currentPressureHpa ?: return null
        val at = parkedAtMillis ?: return null
        val entry = parkEntryHpa
        val entryNow = live.returnEntryHpa
        val corrected = if (entry != null && entryNow != null) {
            FloorEstimator.reAnchoredParkHpa(anchor, entry, entryNow)
        } else {
            // No entry pairing: trust the park-time absolute anchor for
            // short parks only.
            if (System.currentTimeMillis() - at >= 20 * 60_000L) return null
            anchor
        }
        return FloorEstimator.floorsFromAnchor(corrected, current)
    }

    fun restorePremium(onResult: ((Boolean) -> Unit)? = null) {
        billing.restore(onResult)
    }

    fun clearAllHistory() {
        Prefs.clearHistory(getApplication())
        history = emptyList()
    }

    /** Wipes all local data through [Prefs.deleteAllData], then resets the
     *  UI to a clean first-run state and re-syncs the widget. */
    fun deleteAllData() {
        // Stop the simulation and sensor session first, so neither keeps writing into the state
        // being reset.
        simJob?.cancel()
        live.stopSession()
        // Each vehicle's reminder and meter alarm goes with its data.
        vehicles.forEach { Reminders.cancel(getApplication(), it.id); Reminders.cancelTimer(getApplication(), it.id) }
        Prefs.deleteAllData(getApplication())
        vehicles = emptyList()
        activeVehicleId = null
        history = emptyList()
        showOnboarding = true; premium = false
        phase = Phase.IDLE
        parkedAtMillis = null
        note = ""; bay = ""; photo = null
        pathPoints = emptyList()
        reloadWidget()
    }

    val sensingNeedsAttention: Boolean get() = !locationGranted || !activityGranted

    // ---- derived ------------------------------------------------------------
    val activeVehicle: Vehicle? get() = vehicles.firstOrNull { it.id == activeVehicleId } ?: vehicles.firstOrNull()
    val hasVehicles get() = vehicles.isNotEmpty()

    // ---- navigation engine (live sensors or simulation) --------------------
    val live: LiveTracker = LiveTracker(app)
    private var simJob: Job? = null
    private var simAngle = 0.0

    // ---- internals --------------------------------------------------------
    // Id of the current parking spot; also names its photo file.
    private var currentId: String = UUID.randomUUID().toString()

    private var loggedArrival = false
    /** Set once the user has walked away from the car during navigation;
     *  arrival only counts after that. */
    private var hasLeftCar = false

    private val departThresholdM = 6.0   // distance that counts as having left the car

    init {
        CatalogStore.ensureLoaded(app)
        premium = Prefs.isPremium(app)
        showOnboarding = !Prefs.hasOnboarded(app)
        vehicles = Prefs.loadVehicles(app)
        // A stored id may be stale; activeVehicle then falls back to the first vehicle, and is
        // null only in an empty garage.
        activeVehicleId = Prefs.activeVehicleId(app) ?: vehicles.firstOrNull()?.id
        history = Prefs.history(app)
        loadActiveParking()

        // Feed live engine output into the UI state.
        viewModelScope.launch { live.snapshot.collect { snap -> if (snap != null) applyLive(snap) } }
        viewModelScope.launch { live.parkDetected.collect { if (it != null) handleAutoPark() } }
        viewModelScope.launch { live.compassAccuracy.collect { compassAccuracy = it } }
        viewModelScope.launch { live.compassAvailable.collect { compassMissing = !it } }
        viewModelScope.launch { live.pressure.collect { currentPressureHpa = it } }

        // Resume background park detection on process start when enabled.
        if (Prefs.backgroundDetection(app)) {
            // Background detection needs real sensors, but the foreground service starts either
            // way.
            if (isLive) live.startBackgroundDetection()
            ParkForegroundService.start(app)
        }
    }

    /**
     * Declared after the init block, so init must not use billing. The purchase callback mirrors
     * ownership into both state and Prefs; onCleared closes it.
     */
    val billing: BillingManager = BillingManager(app) { owned ->
        premium = owned
        Prefs.setPremium(getApplication(), owned)
    }

    fun completeOnboarding() {
        Prefs.setOnboarded(getApplication(), true)
        showOnboarding = false
        if (Prefs.backgroundDetection(getApplication())) {
            if (isLive) live.startBackgroundDetection()
            ParkForegroundService.start(getApplication())
        }
    }

    fun setBackgroundDetection(enabled: Boolean) {
        Prefs.setBackgroundDetection(getApplication(), enabled)
        if (enabled) {
            if (isLive) live.startBackgroundDetection()
            ParkForegroundService.start(getApplication())
        } else {
            ParkForegroundService.stop(getApplication())
        }
    }

    /** Restarts background detection while no spot is saved, if enabled. */
    fun ensureDetectionForeground() {
        // Only while IDLE; with a spot saved, detection is not restarted here.
        if (phase != Phase.IDLE) return
        val app = getApplication<Application>()
        if (Prefs.backgroundDetection(app)) {
            if (isLive) live.startBackgroundDetection()
            ParkForegroundService.start(app)
        }
    }

    /**
     * Re-syncs premium, garage, history and the active parking from the
     * store. Started sessions are left untouched: wiping `phase` mid-walk
     * would cancel NAVIGATING/ARRIVED while the engine kept feeding the
     * arrow.
     */
    fun reloadFromStore() {
        val app = getApplication<Application>()
        premium = Prefs.isPremium(app)
        vehicles = Prefs.loadVehicles(app)
        activeVehicleId = Prefs.activeVehicleId(app) ?: vehicles.firstOrNull()?.id
        history = Prefs.history(app)

        val storedId = activeVehicle?.let { Prefs.currentParking(app, it.id)?.id }
        // A different spot saved elsewhere replaces the loaded one; a
        // session in flight is untouched.
        if (phase == Phase.NAVIGATING || phase == Phase.ARRIVED) return
        // IDLE always reloads, to pick up a spot saved elsewhere. PARKED reloads only when the
        // stored spot differs, including when it was cleared (null id), which brings the screen
        // back to IDLE.
        if (phase == Phase.IDLE || storedId != currentId) loadActiveParking()
    }

    // ---- garage -------------------------------------------------------------
    /** Free users can keep up to [FREE_VEHICLE_LIMIT] vehicles; Pro is
     *  unlimited. */
    fun canAddVehicle(): Boolean = premium || vehicles.size < FREE_VEHICLE_LIMIT

    fun addVehicle(v: Vehicle) {
        vehicles = vehicles + v
        // The new vehicle becomes active, which loads its own parking and refreshes the widget.
        Prefs.saveVehicles(getApplication(), vehicles)
        setActiveVehicle(v.id)
    }

    fun updateVehicle(v: Vehicle) {
        vehicles = vehicles.map { if (it.id == v.id) v else it }
        Prefs.saveVehicles(getApplication(), vehicles)
        reloadWidget()  // renaming a vehicle should relabel the widget
    }

    fun deleteVehicle(id: String) {
        val app = getApplication<Application>()
        Reminders.cancel(app, id)
        Reminders.cancelTimer(app, id)
        // Photo files are deleted before the records naming them: the current spot's, the
        // vehicle's own, then each history entry's for this vehicle.
        Prefs.currentParking(app, id)?.photoFileName?.let { Prefs.photoFile(app, it).delete() }
        Prefs.clearCurrentParking(app, id)
        vehicles.firstOrNull { it.id == id }?.photoFileName?.let { Prefs.photoFile(app, it).delete() }
        Prefs.history(app).filter { it.vehicleId == id }.forEach { it.photoFileName?.let { n -> Prefs.photoFile(app, n).delete() } }
        history = Prefs.history(app).filter { it.vehicleId != id }
        Prefs.saveHistory(app, history)
        vehicles = vehicles.filter { it.id != id }
        Prefs.saveVehicles(app, vehicles)
        // If the deleted vehicle was active, the first remaining one (or none) takes over, which
        // also reloads its spot and the widget.
        if (activeVehicleId == id) setActiveVehicle(vehicles.firstOrNull()?.id)
    }

    fun setActiveVehicle(id: String?) {
        // Cancel the simulation and stop the sensor session before the id changes, so neither
        // keeps feeding the previous vehicle's spot into state.
        simJob?.cancel(); simJob = null
        live.stopSession()                 // fresh compass for the switched-to car
        activeVehicleId = id
        Prefs.setActiveVehicleId(getApplication(), id)
        loadActiveParking()
        reloadWidget()
    }

    private fun loadActiveParking() {
        pathPoints = emptyList(); simAngle = 0.0; loggedArrival = false; liveGuidanceUnavailable = false
        val v = activeVehicle
        val rec = v?.let { Prefs.currentParking(getApplication(), it.id) }
        if (v != null && rec != null) {
            currentId = rec.id
            phase = Phase.PARKED
            parkedAtMillis = rec.savedAt
            carFloor = rec.carFloor; currentFloor = rec.carFloor; distanceM = rec.distanceM
            floorKnown = true
            note = rec.note; bay = rec.bay.orEmpty()
            parkLat = rec.latitude; parkLon = rec.longitude; address = rec.address
            reminderAt = rec.reminderAt; parkPressureHpa = rec.parkPressureHpa
            parkEntryHpa = rec.entryPressureHpa
            timerExpiresAt = rec.timerExpiresAt; cost = rec.cost
            voiceFileName = rec.voiceFileName
            // A timer that survived a restart still warns; one whose alarm
            // time already passed while the process was dead is not
            // rescheduled.
            rec.timerExpiresAt?.let { exp ->
                val fireAt = exp - timerLeadMs
                if (fireAt > System.currentTimeMillis()) {
                    Reminders.scheduleTimer(getApplication(), v.id, v.displayName, fireAt)
                }
            }
            val pf = rec.photoFileName; val cid = rec.id; photo = null
            if (pf != null) viewModelScope.launch {
                val bmp = withContext(Dispatchers.IO) { Prefs.loadPhoto(getApplication(), pf) }
                // The photo decodes on the IO dispatcher; if the spot changed meanwhile, the stale
                // bitmap is dropped.
                if (currentId == cid) photo = bmp
            }
        } else {
            phase = Phase.IDLE; parkedAtMillis = null; note = ""; bay = ""
            distanceM = 0.0; parkLat = null; parkLon = null; address = null; reminderAt = null
            timerExpiresAt = null; cost = null; photo = null; parkPressureHpa = null; parkEntryHpa = null
            voiceFileName = null
        }
    }

    // ---- parking -------------------------------------------------------------
    fun saveParkingHere(floor: Int? = null, demo: Boolean = false) {
        // Every save sets demoMode, so a real save after a demo drops simulated guidance.
        demoMode = demo
        seedDemoVehicleIfNeeded(demo)
        val v = activeVehicle ?: return
        // An interrupted session is still a real visit; demo scenarios stay
        // throwaway.
        if (!demo) archiveCurrent()
        // A fresh id per spot also gives it a fresh photo file name, so the archived spot's photo
        // is not overwritten.
        currentId = UUID.randomUUID().toString()
        phase = Phase.PARKED; parkedAtMillis = System.currentTimeMillis()
        // Auto-detect the floor from the barometer (entry vs park pressure).
        val autoFloor = if (demo) -2 else estimateParkedFloor()
        // Precedence: an explicit floor, then the barometric estimate, then 0. floorKnown is false
        // only in the last case, so 0 there means unknown, not ground level.
        carFloor = floor ?: autoFloor ?: 0
        currentFloor = carFloor; floorKnown = (floor != null || autoFloor != null)
        distanceM = if (demo) 124.0 else 0.0
        note = if (demo) "Near the elevator" else ""; bay = if (demo) "E9" else ""; reminderAt = null
        timerExpiresAt = null; cost = null; photo = null; parkPressureHpa = null
        pathPoints = emptyList(); simAngle = 0.0; loggedArrival = false
        VoiceMemo.delete(getApplication(), voiceFileName); voiceFileName = null
        // Pair the entry baseline with the park-time pressure, then restart
        // the entry baseline for the return walk.
        parkEntryHpa = live.entryPressureHpa
        parkPressureHpa = currentPressureHpa
        live.resetEntryBaseline()
        Reminders.cancel(getApplication(), v.id)
        Reminders.cancelTimer(getApplication(), v.id)
        // Demo mode supplies a fixed coordinate; real flows capture a GPS fix.
        if (demo) {
            parkLat = 10.7769; parkLon = 106.7009
        } else {
            parkLat = null; parkLon = null
        }
        address = null
        persist(v)
        // The record is persisted first without coordinates; the fix arrives in a callback that
        // fills them in and persists again.
        if (!demo) captureParkCoordinate()
        if (isLive) live.startSession()
        // Manual saves ask for the notification permission too, demo
        // scenarios never do.
        if (!demo) askNotifPermission = true
    }

    /**
     * Grabs a single GPS fix for the spot, then resolves it to a street
     * address and recalls a remembered floor for the area. Best-effort.
     */
    private fun captureParkCoordinate() {
        // Without location permission no fix is taken, so parkLat/parkLon stay null and guidance
        // cannot start from GPS.
        if (!locationGranted) return
        live.captureLocationOnce { lat, lon ->
            // Only land the fix on a still-open spot.
            if (phase == Phase.IDLE) return@captureLocationOnce
            parkLat = lat; parkLon = lon
            reverseGeocode(lat, lon)
            // No floor from the barometer: fall back to the level
            // remembered for this area.
            if (!floorKnown) {
                FloorEstimator.recallFloor(Prefs.floorMemory(getApplication()), lat, lon)?.let {
                    carFloor = it; currentFloor = it; floorKnown = true
                }
            }
            persist()
            // Finding-my-car started before the coordinate landed: wire
            // return navigation now that it has.
            if (phase == Phase.NAVIGATING) ensureLiveGuidance()
        }
    }

    private fun reverseGeocode(lat: Double, lon: Double) {
        val app = getApplication<Application>()
        if (!Geocoder.isPresent()) return
        val gc = Geocoder(app, Locale.getDefault())
        // API 33+ resolves through a listener and hops back to Main to apply. Older releases use
        // the blocking call on the IO dispatcher, where an exception becomes null and nothing is
        // applied; the result is applied back on Main.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gc.getFromLocation(lat, lon, 1) { addrs ->
                viewModelScope.launch(Dispatchers.Main) { reverseGeocodeApply(addrs) }
            }
        } else {
            viewModelScope.launch { reverseGeocodeApply(withContext(Dispatchers.IO) { runCatching { @Suppress("DEPRECATION") gc.getFromLocation(lat, lon, 1) }.getOrNull() }) }
        }
    }

    private fun reverseGeocodeApply(addrs: List<Address>?) {
        val a = addrs?.firstOrNull() ?: return
        // Example: subThoroughfare "12" and thoroughfare "Market St" give "12 Market St"; with
        // locality "Springfield" the result is "12 Market St, Springfield". A missing part is left
        // out along with its separator.
        val line = listOf(a.subThoroughfare, a.thoroughfare).filterNotNull().joinToString(" ").trim()
        val area = a.subLocality ?: a.locality
        val resolved = listOf(line, area ?: "").filter { it.isNotBlank() }.joinToString(", ")
        // Ignore a late resolve if the spot was cleared meanwhile, and
        // skip an empty address.
        if (resolved.isNotBlank() && phase != Phase.IDLE) { address = resolved; persist() }
    }

    /**
     * Learns this spot's floor for the area, with the observed
     * meters-per-floor from the entry/park pressure pair when there is one.
     * Only when we can pin a coordinate — otherwise there's no
     * neighbourhood to attach it to.
     */
    private fun rememberFloorIfLocated() {
        val lat = parkLat ?: return
        val lon = parkLon ?: return
        val app = getApplication<Application>()
        val park = parkPressureHpa
        val entry = parkEntryHpa ?: live.entryPressureHpa
        // A floor height is learned only when both pressures exist. The entry side falls back to
        // the live baseline when none was paired at park time.
        val observed = if (park != null && entry != null) {
            FloorEstimator.observedFloorHeightM(park, entry, carFloor)
        } else {
            null
        }
        Prefs.saveFloorMemory(
            app,
            FloorEstimator.rememberFloor(Prefs.floorMemory(app), lat, lon, carFloor, observed),
        )
    }

    /**
     * Archive before resetting: archiveCurrent reads parkedAtMillis, the vehicle and the spot
     * fields, which the lines below wipe.
     */
    fun clearParking() {
        // Clearing keeps the visit in history.
        archiveCurrent()
        simJob?.cancel(); simJob = null
        live.stopSession()
        activeVehicle?.let {
            Prefs.clearCurrentParking(getApplication(), it.id)
            Reminders.cancel(getApplication(), it.id)
            Reminders.cancelTimer(getApplication(), it.id)
        }
        phase = Phase.IDLE; parkedAtMillis = null
        note = ""; bay = ""; photo = null; pathPoints = emptyList()
        reminderAt = null; timerExpiresAt = null; cost = null; address = null
        liveGuidanceUnavailable = false
        reloadWidget()
    }

    fun startFindingCar() {
        if (phase != Phase.PARKED) return
        phase = Phase.NAVIGATING; liveGuidanceUnavailable = false; hasLeftCar = false
        arrowAngle = 0.0; relativeBearing = 0.0
        if (demoMode) {
            // Demo guidance starts at least 80 m away on floor 0 with the arrow 60° off, then
            // steps every 250 ms until the phase leaves NAVIGATING.
            distanceM = maxOf(distanceM, 80.0); currentFloor = 0
            rotateArrow(Math.PI / 3)
            simJob?.cancel()
            simJob = viewModelScope.launch {
                while (phase == Phase.NAVIGATING) { delay(250); step() }
            }
            return
        }
        val lat = parkLat
        val lon = parkLon
        when {
            // Live return navigation needs the car's real coordinate.
            lat != null && lon != null && locationGranted ->
                live.startReturnNavigation(lat, lon, carFloor)
            // A motion session already running (auto-park) already guides.
            isLive && live.isSessionActive -> Unit
            else -> liveGuidanceUnavailable = true
        }
    }

    fun stopNavigating() {
        simJob?.cancel(); simJob = null
        liveGuidanceUnavailable = false
        if (live.returnNavigationActive) live.stopReturnNavigation()
        // Both NAVIGATING and ARRIVED fall back to PARKED; a cleared spot stays IDLE.
        if (phase != Phase.IDLE) phase = Phase.PARKED
    }

    var suggestedSchedule by mutableStateOf<SignSchedule?>(null)

    fun attachPhoto(bitmap: Bitmap, runOcr: Boolean = false) {
        photo = bitmap
        val file = Prefs.savePhoto(getApplication(), bitmap, "parking-$currentId.jpg")
        persist(photoFileName = file)
        suggestedBay = null
        suggestedFloor = null
        suggestedSchedule = null
        // OCR runs only while a spot is open; the callback re-checks because the spot may be
        // cleared before results return.
        if (runOcr && phase != Phase.IDLE) BayOcr.detect(bitmap) { bay, floor, schedule ->
            // A result arriving after the spot was cleared is dropped.
            if (phase == Phase.IDLE) return@detect
            // A bay is suggested only when none is entered, so a typed bay is never contested.
            if (bay != null && this.bay.isBlank()) suggestedBay = bay
            // Only a genuinely-new floor is a suggestion; re-reading the
            // already-resolved level is no news.
            if (floor != null && floor != carFloor) suggestedFloor = floor
            if (schedule != null) suggestedSchedule = schedule
            // The recognizer ran and found nothing: tell, rather than
            // vanish silently.
            if (bay == null && floor == null && schedule == null) ocrNoResult = true
        }
    }

    /** Adds the sign's weekday to the recurring reminder days and sets the
     *  recurring reminder time from the sign. */
    fun applySuggestedSchedule() {
        val s = suggestedSchedule ?: return
        val (h, m) = s.reminderTime()
        val app = getApplication<Application>()
        // Stored days are a comma list; non-numeric entries are dropped and the set avoids
        // duplicates. Example: "1,3" plus weekday 5 saves "1,3,5".
        val days = Prefs.recurDays(app).split(",").mapNotNull { it.toIntOrNull() }.toMutableSet()
        days.add(s.weekday)
        Prefs.setRecurEnabled(app, true)
        Prefs.setRecurDays(app, days.sorted().joinToString(","))
        Prefs.setRecurTime(app, h, m)
        Reminders.scheduleRecurring(app, days, h, m)
        suggestedSchedule = null
    }

    fun applySuggestedBay() {   // user-confirmed, saved explicitly
        val b = suggestedBay ?: return
        if (phase == Phase.IDLE) return
        bay = b; suggestedBay = null; commitParking()
    }

    /** Applies the sign-read floor through [setFloor]. */
    fun applySuggestedFloor() {
        val f = suggestedFloor ?: return
        if (phase == Phase.IDLE) return
        setFloor(f)
        suggestedFloor = null
    }

    /**
     * Sets the car's level (clamped to -12..30), resets the current floor
     * to it and saves the spot.
     */
    fun setFloor(floor: Int) {
        if (phase == Phase.IDLE) return
        // Example: 40 becomes 30, -20 becomes -12.
        carFloor = floor.coerceIn(FloorEstimator.MIN_FLOOR, FloorEstimator.MAX_FLOOR)
        currentFloor = carFloor
        floorKnown = true
        persist()
        // A manual level is still a learned spot: remember it for the area.
        rememberFloorIfLocated()
    }

    fun commitParking() { if (phase != Phase.IDLE) persist() }

    // ---- derived floor/recall -------------------------------------------------
    fun floorDelta() = carFloor - currentFloor
    fun floorDeltaText(): String {
        val d = floorDelta()
        return when {
            d == 0 -> str(R.string.same_floor, floorLabel(carFloor))
            // The delta is carFloor - currentFloor, so negative means the car is below. Example:
            // car on -2, standing on 1 gives d = -3, and the plural uses 3.
            d < 0 -> LocaleUtil.wrap(getApplication()).resources.getQuantityString(R.plurals.go_down, -d, -d, floorLabel(carFloor))
            else -> LocaleUtil.wrap(getApplication()).resources.getQuantityString(R.plurals.go_up, d, d, floorLabel(carFloor))
        }
    }

    fun relativeTime(ms: Long): String {
        val now = System.currentTimeMillis()
        val future = ms > now
        val diff = abs(ms - now)
        return when {
            diff < 60_000 -> str(R.string.time_just_now)
            // Whole units, truncated: 59 s reads as just now, 90 min as 1 hour; beyond 24 h an
            // absolute date is shown.
            diff < 3_600_000 -> str(if (future) R.string.time_in_min else R.string.time_min_ago, (diff / 60_000).toInt())
            diff < 86_400_000 -> str(if (future) R.string.time_in_hour else R.string.time_hour_ago, (diff / 3_600_000).toInt())
            else -> SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(ms)
        }
    }

    // ---- history -------------------------------------------------------------
    fun seedDemoHistory() {
        val now = System.currentTimeMillis()
        val demo = listOf(
            ParkingRecord(vehicleName = "Honda Civic", categoryRaw = "CAR", savedAt = now - 3_600_000, carFloor = -1, bay = "C4", note = "Mall — Zone C", distanceM = 86.0),
            ParkingRecord(vehicleName = "VF 8", categoryRaw = "CAR", savedAt = now - 86_400_000, carFloor = 2, note = "Airport P3", distanceM = 240.0),
            ParkingRecord(vehicleName = "Honda SH", categoryRaw = "MOTORBIKE", savedAt = now - 172_800_000, carFloor = 0, note = "Street, Oak Ave", distanceM = 54.0),
        )
        Prefs.saveHistory(getApplication(), demo); history = demo
    }

    fun seedDemoGarage() {
        val demo = listOf(
            Vehicle(category = VehicleCategory.CAR, brand = "VinFast", model = "VF 8", plate = "30A-456.78", colorHex = "#0A84FF"),
            Vehicle(category = VehicleCategory.MOTORBIKE, brand = "Honda", model = "SH", plate = "59P1-234.56", colorHex = "#FF3B30"),
            Vehicle(category = VehicleCategory.BICYCLE, brand = "Giant", model = "Escape", colorHex = "#34C759"),
        )
        vehicles = demo; activeVehicleId = demo.first().id
        Prefs.saveVehicles(getApplication(), demo)
        Prefs.setActiveVehicleId(getApplication(), demo.first().id)
        loadActiveParking()
    }

    // ---- internal mechanics ---------------------------------------------------
    // Arrival radius follows the fix accuracy (3–15 m); 2 m when accuracy
    // is unknown.
    private val arrivalRadiusM: Double get() = if (accuracyM > 0) accuracyM.coerceIn(3.0, 15.0) else 2.0

    private fun rotateArrow(newBearing: Double) {
        // atan2(sin d, cos d) wraps the bearing change into -π..π, so arrowAngle always turns the
        // short way and keeps accumulating instead of jumping at the ±π seam. Example: a bearing
        // going from 3.1 to -3.1 rad adds about +0.08 rad, not -6.2.
        arrowAngle += atan2(sin(newBearing - relativeBearing), cos(newBearing - relativeBearing))
        relativeBearing = newBearing
    }

    /** Read access for the debug HUD. */
    val debugHeadingDeg: Double get() = live.currentHeadingDeg

    private fun applyLive(snap: NavigationSnapshot) {
        // Only apply live snapshots while navigating.
        if (phase != Phase.NAVIGATING) return
        // A negative uncertainty marks a rejected fix. Only the arrow turns; distance, floor,
        // accuracy and path keep their last values.
        if (snap.uncertainty < 0) {   // rejected fix: dead-reckon the arrow only
            rotateArrow(snap.relativeBearing)
            return
        }
        distanceM = snap.distanceToCar
        rotateArrow(snap.relativeBearing)
        // Barometer floor estimate, offset from the level at drop-off.
        currentFloor = carFloor + snap.floor
        accuracyM = snap.uncertainty
        appendPath(Offset(snap.position.x.toFloat(), snap.position.y.toFloat()))
        pushToWear()
        // hasLeftCar latches once beyond 6 m and is reset only when navigation starts, so standing
        // next to the car at the start never counts as arrival.
        if (snap.distanceToCar > departThresholdM) hasLeftCar = true
        // Arrival also requires being on the car's floor.
        if (hasLeftCar && snap.distanceToCar <= arrivalRadiusM && snap.floorDelta == 0) {
            phase = Phase.ARRIVED
            // This visit really ended: log it once.
            if (!loggedArrival) {
                // The arrival is archived at most once per spot; loggedArrival is reset whenever a
                // spot is loaded or saved.
                archiveCurrent(); loggedArrival = true
            }
        }
    }

    /**
     * The sensor-driven analogue of "I parked here": a park the detector
     * confirmed. Routes through the same save steps as the manual path,
     * then tells the user with a notification.
     */
    private fun handleAutoPark() {
        // Auto-save only while the app is in the foreground.
        if (!foreground) return
        // Never replace the spot the user is walking back to.
        if (phase == Phase.NAVIGATING) return
        val v = activeVehicle ?: return
        // Same guard as saveParkingHere: an interrupted session is a real
        // visit, archive it before the current record is replaced.
        if (phase == Phase.PARKED || phase == Phase.ARRIVED) {
            archiveCurrent()
        }
        currentId = UUID.randomUUID().toString()
        phase = Phase.PARKED
        parkedAtMillis = System.currentTimeMillis()
        // Floor: the barometer estimate, else the live snapshot's floor.
        val est = estimateParkedFloor()
        // Floor precedence: barometer estimate, then the live snapshot's floor, then 0. floorKnown
        // is set only for the barometer case.
        carFloor = est ?: live.snapshot.value?.floor ?: 0
        currentFloor = carFloor
        floorKnown = est != null
        distanceM = 0.0
        // Fresh record: shed every manual-park leftover too.
        note = ""; bay = ""; reminderAt = null
        timerExpiresAt = null; cost = null; parkPressureHpa = null
        photo = null
        VoiceMemo.delete(getApplication(), voiceFileName); voiceFileName = null
        Reminders.cancelTimer(getApplication(), v.id)
        // Entry pairing first, so the park anchor uses the walked baseline.
        parkEntryHpa = live.entryPressureHpa
        parkPressureHpa = currentPressureHpa
        live.resetEntryBaseline()
        pathPoints = emptyList()
        loggedArrival = false
        // Same fresh-record guarantees as saveParkingHere: a prior spot's
        // coordinate/address must not be stranded on this record.
        parkLat = null; parkLon = null; address = null
        Reminders.cancel(getApplication(), v.id)
        persist(v)
        captureParkCoordinate()
        if (isLive) live.startSession()
        askNotifPermission = true
        Reminders.notifyAutoSaved(getApplication(), v.displayName)
    }

    /** Barometric floor estimate for the spot being saved, or null when
     *  there is no usable pressure pair. */
    private fun estimateParkedFloor(): Int? {
        // Both pressures come from the live tracker; either one missing means no estimate, and the
        // caller falls back.
        val entry = live.entryPressureHpa ?: return null
        val park = live.currentPressureHpa ?: return null
        // Pressure unchanged since the entry: fall back to counted ramps.
        if (abs(entry - park) <= 0.2) {
            val ramps = live.transitionNetFloors
            return if (ramps != 0) ramps else null
        }
        val app = getApplication<Application>()
        val lat = parkLat
        val lon = parkLon
        val recalled = if (lat != null && lon != null) {
            FloorEstimator.recallFloorHeight(Prefs.floorMemory(app), lat, lon)
        } else {
            null
        }
        // A floor height recalled for this area wins; otherwise 3.5 m per floor is assumed.
        val height = recalled ?: 3.5
        return FloorEstimator.estimateFloor(park, entry, height).first
    }

    // ---- simulation ----------------------------------------------------------
    private fun step() {
        // Each 250 ms tick walks 2.2–3.6 m; from 80 m, arrival within 2 m takes roughly 22–36
        // ticks (about 6–9 s).
        distanceM = max(0.0, distanceM - Random.nextDouble(2.2, 3.6)) // simulated walking step + jitter
        rotateArrow(relativeBearing * 0.88 + Random.nextDouble(-0.05, 0.05))  // settle toward 0 w/ mild noise
        simAngle += 0.22
        // The path spirals inward: the radius is the remaining distance and the angle advances
        // 0.22 rad per tick.
        appendPath(Offset((distanceM * sin(simAngle)).toFloat(), (distanceM * cos(simAngle)).toFloat()))
        // Floors change only within 40 m, one floor per tick.
        if (distanceM < 40) currentFloor = when {
            carFloor < currentFloor -> currentFloor - 1   // descend
            carFloor > currentFloor -> currentFloor + 1   // ascend
            else -> currentFloor
        }
        pushToWear()
        // Simulated arrival uses a fixed 2 m radius plus a matching floor, then stops its own
        // loop.
        if (distanceM <= 2.0 && currentFloor == carFloor) {
            phase = Phase.ARRIVED
            if (!loggedArrival) { archiveCurrent(); loggedArrival = true }
            simJob?.cancel(); simJob = null
        }
    }

    /**
     * Declared after the init block, so a value set during init would be overwritten back to
     * false.
     */
    private var demoMode = false   // simulated guidance when true

    /**
     * Keeps only the newest 400 points, dropping the oldest first. A new list is assigned rather
     * than mutated in place, so state observers see the change.
     */
    private fun appendPath(p: Offset) { val l = pathPoints.toMutableList(); l.add(p); if (l.size > 400) repeat(l.size - 400) { l.removeAt(0) }; pathPoints = l }

    override fun onCleared() {
        billing.close()
        super.onCleared()
    }

    private fun archiveCurrent() {
        // Returns without archiving when no spot is open or no vehicle exists.
        val at = parkedAtMillis ?: return
        val v = activeVehicle ?: return
        // The photo name follows the same "parking-<id>.jpg" pattern attachPhoto writes, and is
        // set only while a bitmap is shown.
        val rec = ParkingRecord(
            id = currentId, vehicleId = v.id, vehicleName = v.displayName, categoryRaw = v.category.name,
            savedAt = at, carFloor = carFloor, bay = bay.ifBlank { null }, note = note,
            distanceM = distanceM, photoFileName = if (photo != null) "parking-$currentId.jpg" else null,
            latitude = parkLat, longitude = parkLon, address = address, cost = cost,
        )
        Prefs.pushHistory(getApplication(), rec)
        history = Prefs.history(getApplication())
    }

    // The spot's id is stable across edits, so the existing photo filename
    // is re-persisted to avoid dropping it when nothing else changed.
    private fun persist(v: Vehicle? = activeVehicle, photoFileName: String? = null) {
        val vehicle = v ?: activeVehicle ?: return
        // Photo name precedence: an explicit name, else the one already stored for this spot while
        // a bitmap is shown, else none.
        val existingPhoto = Prefs.currentParking(getApplication(), vehicle.id)?.photoFileName
        // savedAt falls back to the current time when no park time is set.
        Prefs.saveCurrentParking(getApplication(), ParkingRecord(
            id = currentId, vehicleId = vehicle.id, vehicleName = vehicle.displayName, categoryRaw = vehicle.category.name,
            savedAt = parkedAtMillis ?: System.currentTimeMillis(),
            carFloor = carFloor, bay = bay.ifBlank { null }, note = note, distanceM = distanceM,
            photoFileName = photoFileName ?: if (photo != null) existingPhoto else null,
            // Voice memo carries across saves, like cost/timer.
            voiceFileName = voiceFileName,
            latitude = parkLat, longitude = parkLon, address = address,
            reminderAt = reminderAt, timerExpiresAt = timerExpiresAt, cost = cost,
            parkPressureHpa = parkPressureHpa, entryPressureHpa = parkEntryHpa,
        ), vehicle.id)
        reloadWidget()
    }

    private fun reloadWidget() {
        // A widget failure is swallowed, so the watch push and the surrounding save still run.
        runCatching { WidgetUpdater.update(getApplication()) }
        pushToWear()
    }

    /** Pushes the live state to the watch's data layer (direction/distance). */
    private fun pushToWear() = WearBridge.push(
        getApplication(), phase != Phase.IDLE, phase == Phase.NAVIGATING,
        activeVehicle?.displayName.orEmpty(), distanceM.toInt(), relativeBearing, floorLabel(carFloor),
    )

    private fun seedDemoVehicleIfNeeded(demo: Boolean = false) {
        if (vehicles.isNotEmpty()) return
        // Demo mode names a real car model so the detail screen reads true to life.
        val v = if (demo) Vehicle(category = VehicleCategory.CAR, brand = "Honda", model = "Civic", plate = "51K-123.45")
                else Vehicle(category = VehicleCategory.CAR)
        vehicles = listOf(v); activeVehicleId = v.id
        Prefs.saveVehicles(getApplication(), vehicles)
        Prefs.setActiveVehicleId(getApplication(), v.id)
    }
}
