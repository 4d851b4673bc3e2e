package com.cysator.app.data

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.cysator.core.BaroFilter
import com.cysator.core.FloorTransitionCounter
import com.cysator.core.IndoorTracker
import com.cysator.core.NavigationSnapshot
import com.cysator.core.ParkDetectedEvent
import com.cysator.core.ParkDetector
import com.cysator.core.Vec2
import com.cysator.core.Vec3
import com.cysator.sensing.SensorHub
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns a [SensorHub] (background park detection) and an [IndoorTracker] (active-session
 * dead reckoning). Two modes:
 *  - [startBackgroundDetection]: park detection only.
 *  - [startSession]: also feeds the IMU and barometer into indoor dead reckoning.
 * Return-to-car navigation ([startReturnNavigation]) uses GPS and the rotation-vector compass instead.
 */
class LiveTracker(context: Context) : SensorHub.Listener {

    private val appContext = context.applicationContext
    private val detector = ParkDetector(ParkDetector.Config(
        registeredCarDeviceIds = Prefs.carBluetoothId(context).let { if (it.isBlank()) emptySet() else setOf(it) },
    ))
    private val indoor = IndoorTracker()
    private val hub = SensorHub(appContext, detector, this)
    // Latest navigation snapshot; null until a session or return navigation produces one.
    private val _snapshot = MutableStateFlow<NavigationSnapshot?>(null)
    val snapshot: StateFlow<NavigationSnapshot?> = _snapshot.asStateFlow()

    // Set to the wall-clock time (ms) whenever the detector reports a park.
    private val _parkDetected = MutableStateFlow<Long?>(null)
    val parkDetected: StateFlow<Long?> = _parkDetected.asStateFlow()

    // Compass accuracy in android.hardware.SensorManager.SENSOR_STATUS_* levels; -1 until reported.
    private val _compassAccuracy = MutableStateFlow(-1)
    val compassAccuracy: StateFlow<Int> = _compassAccuracy.asStateFlow()

    // Whether a rotation-vector sensor was found for the return-navigation compass.
    private val _compassAvailable = MutableStateFlow(true)
    val compassAvailable: StateFlow<Boolean> = _compassAvailable.asStateFlow()

    /**
     * True only when both linear acceleration and gyroscope sensors exist.
     */
    val sensorsAvailable: Boolean = run {
        val sm = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null &&
            sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
    }
    val barometerAvailable: Boolean = run {
        val sm = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null
    }

    private val baroFilter = BaroFilter()
    private val transitionCounter = FloorTransitionCounter()

    private val _pressure = MutableStateFlow<Double?>(null)
    val pressure: StateFlow<Double?> = _pressure.asStateFlow()

    private var lastPressureHpa: Double? = null
    private var entryHpa: Double? = null

    /** Last unfiltered barometer reading in hPa, or null when none has arrived yet. */
    @Volatile var lastRawHpa: Double? = null
        private set

    /** Entry-baseline pressure in hPa, or null until the first filtered barometer reading. */
    val entryPressureHpa: Double? get() = entryHpa

    /** Net floors counted by the transition counter since its last reset. */
    val transitionNetFloors: Int get() = transitionCounter.netFloors

    /**
     * Takes the latest filtered pressure as the entry baseline and resets the transition counter.
     */
    fun resetEntryBaseline() {
        // Copies null if no filtered reading has arrived yet. The next filtered reading then sets
        // the baseline.
        entryHpa = lastPressureHpa
        transitionCounter.reset()
    }

    /** Most recent filtered pressure in hPa, or null when no barometer data has arrived yet. */
    val currentPressureHpa: Double? get() = lastPressureHpa

    /** Live compass heading in degrees, or 0 if no sensor event yet. */
    val currentHeadingDeg: Double get() = Math.toDegrees(returnHeadingRad)

    private val fused: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(appContext)
    }

    /**
     * True while return-to-car navigation is active (after [startReturnNavigation] is called
     * and before [stopReturnNavigation]).
     */
    val returnNavigationActive: Boolean get() = returnTarget != null

    val isSessionActive: Boolean get() = sessionActive

    // Advances the detector's clock, as ParkForegroundService does for its own hub.
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() { runCatching { hub.tick() }; handler.postDelayed(this, 20_000L) }
    }

    /** Starts park detection only; failures are ignored. */
    fun startBackgroundDetection() {
        runCatching { hub.startDetection() }
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, 20_000L)
    }

    /** Starts barometer readings without starting a tracking session. */
    fun startBarometerPreview() { runCatching { hub.startPressure() } }

    /** Start indoor dead reckoning, initialized from the last filtered pressure if available. */
    fun startSession() {
        // Passes null when no filtered pressure has arrived yet.
        indoor.start(lastPressureHpa)
        _snapshot.value = indoor.snapshot()
        sessionActive = true
        // Session state is set even if the hub fails to start, because the failure is ignored.
        runCatching { hub.startIndoorTracking() }
    }

    /**
     * Also tears down return navigation. This undoes the sessionActive flag that
     * startReturnNavigation sets.
     */
    fun stopSession() {
        sessionActive = false
        transitionCounter.reset()
        returnEntryHpa = null
        stopReturnNavigation()
        runCatching { hub.stopIndoorTracking() }
    }

    /**
     * Requests one high-accuracy fix and reports its coordinates if one is available.
     */
    @SuppressLint("MissingPermission")
    fun captureLocationOnce(onResult: (lat: Double, lon: Double) -> Unit) {
        runCatching {
            // onResult is not called when the provider returns no location. Failures of the
            // request itself are swallowed.
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { it?.let { loc -> onResult(loc.latitude, loc.longitude) } }
        }
    }

    // --- GPS + true-heading return-to-car navigation -----------------------------------------
    private var returnTarget: Pair<Double, Double>? = null
    private var lastReturnLoc: Location? = null
    private var returnCallback: LocationCallback? = null

    // Heading from the rotation-vector compass during return navigation.
    @Volatile private var returnHeadingRad = 0.0
    @Volatile private var hasReturnHeading = false
    // Wall-clock ms of the most recent compass event. Lets the UI detect a stalled listener
    // and re-arm it — see rearmHeadingIfStale.
    @Volatile private var lastCompassEventMs = 0L

    // EMA-smoothed distance to the car during return navigation.
    private var smoothedDistanceM: Double? = null

    /** First filtered barometer reading during return navigation; null until it arrives.
     *  Volatile because the sensor callback writes it while other threads read it. */
    @Volatile var returnEntryHpa: Double? = null
        private set

    private val sensorManager by lazy {
        appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    @SuppressLint("MissingPermission")
    fun startReturnNavigation(lat: Double, lon: Double, carFloor: Int) {
        // Stop indoor dead reckoning; GPS + compass take over for the walk back.
        runCatching { hub.stopIndoorTracking() }

        // returnTarget must be set before the compass and location callbacks are registered.
        // recomputeReturnSnapshot returns early while it is null. Setting it also makes
        // returnNavigationActive true, which stops IMU input and floor counting.
        returnTarget = lat to lon
        returnCarFloor = carFloor
        lastReturnLoc = null
        hasReturnHeading = false
        smoothedDistanceM = null
        returnEntryHpa = null
        sessionActive = true

        // On-screen heading: register the compass.
        val sm = sensorManager
        val compass = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sm.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
        _compassAvailable.value = compass != null
        compass?.also { s -> runCatching { sm.registerListener(returnCompass, s, SensorManager.SENSOR_DELAY_UI) } }
        // Without this stamp, a leftover or zero timestamp would make the next rearmHeadingIfStale
        // re-register at once.
        lastCompassEventMs = System.currentTimeMillis() // arm the stall watchdog (see rearmHeadingIfStale)

        // Requests a high-accuracy fix every 1500 ms. Results arrive on the main looper.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1500L).build()
        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { lastReturnLoc = it; recomputeReturnSnapshot() }
            }
        }
        returnCallback = cb
        runCatching { fused.requestLocationUpdates(request, cb, Looper.getMainLooper()) }
    }

    private val returnRotMatrix = FloatArray(9)
    private val returnOrientation = FloatArray(3)

    private val returnCompass = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
                    SensorManager.getRotationMatrixFromVector(returnRotMatrix, event.values)
                    // Upright versus flat: R[7] is the vertical component of the device y axis.
                    // Above 0.75 (y axis more than about 49° from horizontal), the heading follows
                    // the direction out of the back of the screen, (-R[2], -R[5]). Otherwise it
                    // follows the top edge, (R[1], R[4]). atan2(east, north) gives radians
                    // clockwise from north.
                    returnHeadingRad = if (kotlin.math.abs(returnRotMatrix[7]) > 0.75)
                        kotlin.math.atan2(-returnRotMatrix[2].toDouble(), -returnRotMatrix[5].toDouble())
                    else
                        kotlin.math.atan2(returnRotMatrix[1].toDouble(), returnRotMatrix[4].toDouble())
                    hasReturnHeading = true
                    lastCompassEventMs = System.currentTimeMillis() // listener is alive (watchdog signal)
                    recomputeReturnSnapshot()
                }
                else -> {}
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            // Only rotation-vector accuracy is published here. onCompassAccuracy writes the same
            // flow, so the latest report from either source wins.
            if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR ||
                sensor?.type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {
                _compassAccuracy.value = accuracy
            }
        }
    }

    /**
     * Re-registers the heading compass if return navigation is active and no rotation event has
     * arrived for 5 s: one unregister-then-register cycle.
     */
    fun rearmHeadingIfStale() {
        if (returnTarget == null) return                                  // return nav not active
        // Five seconds without a rotation event counts as a stalled listener.
        if (System.currentTimeMillis() - lastCompassEventMs < 5_000L) return  // healthy
        val sm = sensorManager
        runCatching { sm.unregisterListener(returnCompass) }
        val compass = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sm.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
        _compassAvailable.value = compass != null
        compass?.also { runCatching { sm.registerListener(returnCompass, it, SensorManager.SENSOR_DELAY_UI) } }
        // Restarting the 5 s window means at most one re-registration every 5 s while events stay
        // absent.
        lastCompassEventMs = System.currentTimeMillis()
    }

    fun stopReturnNavigation() {
        runCatching { sensorManager.unregisterListener(returnCompass) }
        returnCallback?.let { runCatching { fused.removeLocationUpdates(it) } }
        returnCallback = null
        // Clearing the target ends returnNavigationActive. Any late callback then exits
        // recomputeReturnSnapshot early. The smoothed distance is left as is and is reset on the
        // next start.
        returnTarget = null
        lastReturnLoc = null
        hasReturnHeading = false
    }

    // Return-navigation snapshot: true target bearing from GPS + live compass heading →
    // arrow correction = bearing minus heading even while stationary. Distance is
    // EMA-smoothed (alpha 0.25) to suppress GPS stair-stepping.
    private fun recomputeReturnSnapshot() {
        val (tLat, tLon) = returnTarget ?: return
        val loc = lastReturnLoc
        // No fix yet; lastReturnLoc is cleared whenever navigation starts. Position, distance and
        // bearing carry over from whatever snapshot was last published. With none, they fall back
        // to the origin, 0 m and north, so only the arrow tracks the compass. The -1.0 sits in the
        // slot that otherwise carries the fix accuracy.
        if (loc == null) {
            // Between fixes: update arrow from compass while keeping last bearing/distance.
            if (hasReturnHeading) {
                val last = _snapshot.value
                val bearing = last?.bearingToCar ?: 0.0
                _snapshot.value = NavigationSnapshot(
                    last?.position ?: Vec2(0.0, 0.0),
                    last?.distanceToCar ?: 0.0,
                    returnHeadingRad,
                    bearing,
                    kotlin.math.atan2(
                        kotlin.math.sin(bearing - returnHeadingRad),
                        kotlin.math.cos(bearing - returnHeadingRad)
                    ),
                    0,
                    0,
                    -1.0,
                    0
                )
            }
            return
        }
        val target = Location("").apply { latitude = tLat; longitude = tLon }
        val rawDist = loc.distanceTo(target).toDouble()
        // Smooth distance with alpha 0.25.
        val dist = smoothedDistanceM?.let { it + 0.25 * (rawDist - it) } ?: rawDist
        smoothedDistanceM = dist
        val bearing = loc.bearingTo(target) * kotlin.math.PI / 180.0
        // Heading prefers the compass, then the fix's own course, then 0 (north).
        val heading = if (hasReturnHeading) returnHeadingRad else
            if (loc.hasBearing()) loc.bearing * kotlin.math.PI / 180.0 else 0.0
        // Wraps bearing minus heading into (-π, π]. For example, bearing 170° and heading -170°
        // give -20°, not 340°.
        val relAngle = kotlin.math.atan2(
            kotlin.math.sin(bearing - heading), kotlin.math.cos(bearing - heading)
        )
        // Map position relative to target (approximate, for arrow fallback only)
        val mPerDegLat = 111_320.0
        val north = (loc.latitude - tLat) * mPerDegLat
        val east = (loc.longitude - tLon) * mPerDegLat * kotlin.math.cos(kotlin.math.PI * tLat / 180.0)
        _snapshot.value = NavigationSnapshot(
            Vec2(east, north),
            dist,
            heading,
            bearing,
            relAngle,
            0,
            0,
            loc.accuracy.toDouble(),
            0
        )
    }

    // --- SensorHub.Listener ------------------------------------------------------------------

    private var returnCarFloor: Int = 0  // floor of the parked car, set by startReturnNavigation
    @Volatile private var sessionActive = false

    override fun onImu(accel: FloatArray, gyro: FloatArray, mag: FloatArray?, heading: Float, timestamp: Long) {
        // Motion samples only reach the indoor tracker during an active session that is not in
        // return navigation.
        if (!sessionActive || returnNavigationActive) return  // return mode uses GPS+compass, not IMU
        _snapshot.value = indoor.onMotion(
            accel = Vec3(accel[0].toDouble(), accel[1].toDouble(), accel[2].toDouble()),
            gyro = Vec3(gyro[0].toDouble(), gyro[1].toDouble(), gyro[2].toDouble()),
            heading = heading.toDouble(),
            timestampMs = timestamp.toDouble()
        )
    }

    override fun onParkDetected(event: ParkDetectedEvent) { _parkDetected.value = System.currentTimeMillis() }
    override fun onCompassAccuracy(level: Int) { _compassAccuracy.value = level }

    override fun onPressureHpa(hpa: Float, timestamp: Long) {
        // Last raw barometer reading, recorded before filtering.
        lastRawHpa = hpa.toDouble()
        // The filter may return null while it is not yet stable. Nothing below runs then, though
        // the raw value is still recorded.
        val stable = baroFilter.add(hpa.toDouble(), t = timestamp / 1000.0) ?: return
        lastPressureHpa = stable
        _pressure.value = stable
        // Set the entry baseline from the first filtered reading.
        if (entryHpa == null) entryHpa = stable
        // In return-navigation mode, freeze the return entry baseline at the first reading.
        if (returnNavigationActive && returnEntryHpa == null) returnEntryHpa = stable
        // Feed the floor-transition counter (entry-to-now floor delta).
        if (!returnNavigationActive) transitionCounter.add(stable, timestamp / 1000.0)
        // Feed the snapshot for active indoor tracking.
        if (sessionActive && !returnNavigationActive) {
            indoor.onPressure(stable, timestamp.toDouble())
            _snapshot.value = indoor.snapshot()
        }
    }
}
