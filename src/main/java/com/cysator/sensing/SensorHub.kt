/*
 * Turns Android sensor and Bluetooth broadcast callbacks into inputs for ParkDetector, and passes
 * its results and raw readings on to a Listener. startDetection registers an ACL
 * connect/disconnect receiver and the barometer. Activity transitions and periodic tick calls also
 * feed the detector, and any park event it returns starts indoor tracking before the listener
 * hears of it. During indoor tracking, gyroscope, magnetometer and rotation-vector readings are
 * cached, and each linear-acceleration event emits one combined snapshot. Boolean flags make every
 * start and stop call idempotent, and stopDetection tears down all registrations.
 */
package com.cysator.sensing

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.core.content.ContextCompat
import com.cysator.core.ActivityConfidence
import com.cysator.core.CarLinkEvent
import com.cysator.core.CarLinkKind
import com.cysator.core.MotionActivitySample
import com.cysator.core.MotionActivityType
import com.cysator.core.ParkDetectedEvent
import com.cysator.core.ParkDetector

/**
 * Reads passive sensors and feeds the pure [ParkDetector].
 * While detection is enabled we run a Bluetooth connect/disconnect broadcast
 * receiver and the barometer.
 */
class SensorHub(
    private val context: Context,
    private val detector: ParkDetector,
    private val listener: Listener,
) : SensorEventListener {

    /**
     * onCompassAccuracy has an empty default body, so implementers only override it if they want
     * accuracy updates.
     */
    interface Listener {
        fun onParkDetected(event: ParkDetectedEvent)
        /** Continuous IMU + heading snapshot while indoor tracking runs. */
        fun onImu(accel: FloatArray, gyro: FloatArray, mag: FloatArray?, heading: Float, timestamp: Long)
        /** Barometric pressure (floor changes). */
        fun onPressureHpa(hpa: Float, timestamp: Long)
        /** Magnetometer / compass accuracy (SensorManager.SENSOR_STATUS_*), ~0..3. */
        fun onCompassAccuracy(level: Int) {}
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private var detectionActive = false

    private var indoorActive = false
    /**
     * Kept separate from the other flags because both detection and indoor tracking start the
     * barometer, and it must be registered only once.
     */
    private var pressureActive = false
    /**
     * These buffers are overwritten in place on every event, so onImu is given copies the listener
     * can keep.
     */
    private val latestAccel = FloatArray(3)
    private val latestGyro = FloatArray(3)
    private val latestMag = FloatArray(3)
    /**
     * Stays false until the first magnetometer event and is not reset afterwards; until then onImu
     * receives null for the magnetometer.
     */
    private var hasMag = false
    /**
     * Azimuth in radians from the rotation vector; it stays 0 until the first rotation-vector
     * event arrives.
     */
    private var latestHeading = 0f
    private val rotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            // Any other action returns before an event is built, so the detector only ever sees
            // ACL connects and disconnects.
            val connected = when (intent.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> true
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> false
                else -> return
            }
            // The timestamp is when the broadcast is handled. The device id is null if the intent has
            // no device.
            val event = CarLinkEvent(
                timestamp = System.currentTimeMillis(),
                kind = CarLinkKind.BLUETOOTH,
                connected = connected,
                deviceId = device?.address,
            )
            detector.onCarLink(event)?.let(::handlePark)
        }
    }

    /** Start passive detection (Bluetooth receiver + barometer). */
    fun startDetection() {
        // Repeated calls return here, so the receiver is never registered twice.
        if (detectionActive) return
        detectionActive = true
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        // RECEIVER_NOT_EXPORTED blocks broadcasts from other apps, while system Bluetooth
        // broadcasts still arrive.
        ContextCompat.registerReceiver(
            context, bluetoothReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
        )
        startPressure()
    }

    fun stopDetection() {
        if (!detectionActive) return
        detectionActive = false
        // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
        // registered.
        runCatching { context.unregisterReceiver(bluetoothReceiver) }
        // Indoor tracking is stopped as well, even if it was started directly, so no sensor
        // listeners remain after this call.
        stopIndoorTracking()
        stopPressure()
    }

    /** Barometer updates shared by both the passive and indoor-walking states. */
    fun startPressure() {
        if (pressureActive) return
        pressureActive = true
        // The flag is set even on devices without a barometer; stopPressure then finds no sensor
        // and does nothing.
        sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    private fun stopPressure() {
        if (!pressureActive) return
        pressureActive = false
        sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let {
            sensorManager.unregisterListener(this, it)
        }
    }

    /** Feed an Activity Recognition transition into the detector. */
    fun onActivityTransition(type: MotionActivityType, confidence: ActivityConfidence, timestamp: Long) {
        detector.onMotionActivity(MotionActivitySample(timestamp, type, confidence))
            ?.let(::handlePark)
    }

    /** Advance the detector's clock. Call periodically while detecting. */
    fun tick(now: Long = System.currentTimeMillis()) {
        detector.onTick(now)?.let(::handlePark)
    }

    private fun handlePark(event: ParkDetectedEvent) {
        // A confident park: enter indoor tracking (IMU + floor-change cues).
        startIndoorTracking()
        listener.onParkDetected(event)
    }

    /** Continuous IMU + rotation vector for pedestrian dead reckoning. */
    fun startIndoorTracking() {
        // Barometer runs throughout so a floor change can be compared to parking level.
        startPressure()
        if (indoorActive) return
        indoorActive = true
        val delay = SensorManager.SENSOR_DELAY_GAME // ~50 Hz
        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)?.let {
            sensorManager.registerListener(this, it, delay)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let {
            sensorManager.registerListener(this, it, delay)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let {
            sensorManager.registerListener(this, it, delay)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensorManager.registerListener(this, it, delay)
        }
    }

    fun stopIndoorTracking() {
        if (!indoorActive) return
        indoorActive = false
        // Only the four indoor sensors are removed; the barometer keeps running until
        // stopPressure.
        listOf(
            Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_ROTATION_VECTOR,
        ).forEach { type -> sensorManager.getDefaultSensor(type)?.let {
            sensorManager.unregisterListener(this, it)
        } }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Wall-clock milliseconds are used instead of event.timestamp, which is nanoseconds since
        // boot, so these times match the broadcast and tick clocks.
        val now = System.currentTimeMillis()
        when (event.sensor.type) {
            // Only acceleration events emit a snapshot; the gyro, magnetometer and heading values
            // are whatever arrived last and may be zeros before their first event.
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                System.arraycopy(event.values, 0, latestAccel, 0, 3)
                listener.onImu(
                    latestAccel.copyOf(), latestGyro.copyOf(),
                    if (hasMag) latestMag.copyOf() else null,
                    latestHeading, now,
                )
            }
            Sensor.TYPE_GYROSCOPE -> System.arraycopy(event.values, 0, latestGyro, 0, 3)
            Sensor.TYPE_MAGNETIC_FIELD -> { System.arraycopy(event.values, 0, latestMag, 0, 3); hasMag = true }
            // values[0] of a pressure event is the reading in hPa.
            Sensor.TYPE_PRESSURE -> listener.onPressureHpa(event.values[0], now)
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientation)
                // getOrientation gives azimuth in -π..π, so facing east yields roughly 1.57 and
                // facing west roughly -1.57.
                latestHeading = orientation[0] // azimuth, radians
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Accuracy changes from the accelerometer, gyroscope and barometer are ignored; only the
        // two heading sources are reported.
        if (sensor?.type == Sensor.TYPE_ROTATION_VECTOR ||
            sensor?.type == Sensor.TYPE_MAGNETIC_FIELD
        ) listener.onCompassAccuracy(accuracy)
    }
}
