/*
 * Keeps park detection alive in a foreground service. It owns a ParkDetector and a SensorHub,
 * calls the hub's tick every 20 s on the main looper, and feeds in Android Auto projection changes
 * and Activity Recognition transitions. onCreate builds the detector from the saved car Bluetooth
 * id and publishes the hub through activeHub so ActivityTransitionReceiver can reach it.
 * onStartCommand enters the foreground, starts detection, registers transitions and arms the
 * ticker, and onDestroy undoes each of these. A confirmed park, from either the hub listener or
 * the car observer, updates the notification and sends an explicit broadcast carrying the last
 * pressure reading.
 */
package com.cysator.sensing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.car.app.connection.CarConnection
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.cysator.app.R
import com.cysator.core.CarLinkEvent
import com.cysator.core.CarLinkKind
import com.cysator.core.ParkDetectedEvent
import com.cysator.core.ParkDetector

class ParkForegroundService : Service() {

    /**
     * Shared by the hub and carObserver. It is assigned in onCreate before either can call into
     * it.
     */
    private lateinit var detector: ParkDetector
    private lateinit var sensorHub: SensorHub
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run, so it repeats every TICK_MS until onDestroy removes it.
     * runCatching keeps a throwing tick from ending the loop.
     */
    private val ticker = object : Runnable {
        override fun run() {
            runCatching { sensorHub.tick() }
            handler.postDelayed(this, TICK_MS)
        }
    }
    private var carConnection: CarConnection? = null
    private var transitionIntent: PendingIntent? = null
    /** Latest barometric pressure (hPa, or NaN), sent with the park broadcast. */
    @Volatile
    private var lastPressureHpa: Float = Float.NaN

    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("cysator", MODE_PRIVATE)
        // A missing or blank id leaves registeredCarDeviceIds empty, so no Bluetooth device counts
        // as the car.
        val carId = prefs.getString("car_bt_id", "").orEmpty()
        val config = ParkDetector.Config(
            registeredCarDeviceIds = if (carId.isBlank()) emptySet() else setOf(carId),
        )
        detector = ParkDetector(config)
        sensorHub = SensorHub(
            context = this,
            detector = detector,
            listener = object : SensorHub.Listener {
                override fun onPressureHpa(hpa: Float, timestamp: Long) {
                    lastPressureHpa = hpa
                }
                override fun onParkDetected(event: ParkDetectedEvent) {
                    onParkConfirmed()
                }
                override fun onImu(
                    accel: FloatArray,
                    gyro: FloatArray,
                    mag: FloatArray?,
                    heading: Float,
                    timestamp: Long,
                ) {
                }
            },
        )
        // Published so that ActivityTransitionReceiver can forward events. It is cleared again in
        // onDestroy only if it is still this hub.
        activeHub = sensorHub
        startCarConnectionMonitoring()
    }

    /**
     * Reached from SensorHub.Listener.onParkDetected and from carObserver when the detector
     * returns a result.
     */
    private fun onParkConfirmed() {
        updateNotification(getString(R.string.pt_notif_saved))
        val intent = Intent(ACTION_PARK_DETECTED).apply {
            // The explicit component delivers the broadcast only to that named receiver class in
            // this package.
            component = ComponentName(
                packageName,
                "com.cysator.app.sensing.ParkEventReceiver",
            )
            // Carries NaN if no pressure reading has arrived yet.
            putExtra(EXTRA_PRESSURE_HPA, lastPressureHpa)
        }
        runCatching { sendBroadcast(intent) }
    }

    private fun startCarConnectionMonitoring() {
        // If CarConnection cannot be created, carConnection stays null and projection changes are
        // never observed. onDestroy's null-safe removal tolerates that.
        runCatching {
            val connection = CarConnection(this)
            // observeForever has no lifecycle owner, so the observer must be removed explicitly in
            // onDestroy.
            connection.type.observeForever(carObserver)
            carConnection = connection
        }
    }

    /**
     * Starts false, so an initial non-projection value emits nothing. For example, the sequence
     * NOT_CONNECTED, PROJECTION, PROJECTION, NOT_CONNECTED sends exactly two events:
     * connected=true, then connected=false.
     */
    private var lastProjecting = false

    private val carObserver = Observer<Int> { type ->
        val projecting = type == CarConnection.CONNECTION_TYPE_PROJECTION
        if (projecting != lastProjecting) {
            lastProjecting = projecting
            val linkEvent = CarLinkEvent(
                timestamp = System.currentTimeMillis(),
                kind = CarLinkKind.ANDROID_AUTO,
                connected = projecting,
            )
            // A non-null return from onCarLink is treated as a confirmed park, for example after
            // an Android Auto disconnect.
            if (detector.onCarLink(linkEvent) != null) {
                onParkConfirmed()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ParkForegroundService.stop delivers this action here. START_NOT_STICKY keeps the system
        // from recreating the service.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        runCatching {
            // Any failure to enter the foreground is swallowed, and detection still starts below.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(getString(R.string.pt_notif_watching)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        }
        runCatching { sensorHub.startDetection() }
        registerActivityTransitions()
        // Each start command reaches this point. Removing first keeps repeated starts from
        // stacking several ticker loops.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, TICK_MS)
        return START_STICKY
    }

    /**
     * Registers ENTER and EXIT for three activity types, six transitions in all. Request code 0
     * with FLAG_UPDATE_CURRENT makes repeated registrations reuse the same PendingIntent.
     */
    private fun registerActivityTransitions() {
        val transitions = mutableListOf<ActivityTransition>()
        val activities = listOf(
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.WALKING,
            DetectedActivity.STILL,
        )
        for (act in activities) {
            transitions += ActivityTransition.Builder()
                .setActivityType(act)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
            transitions += ActivityTransition.Builder()
                .setActivityType(act)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()
        }
        val request = ActivityTransitionRequest(transitions)
        val pi = PendingIntent.getBroadcast(
            this,
            0,
            Intent(this, ActivityTransitionReceiver::class.java),
            // Play services writes the transition result into this intent, so it must stay mutable.
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )
        transitionIntent = pi
        // runCatching only catches exceptions thrown synchronously; the returned Task's result is
        // not observed.
        runCatching {
            ActivityRecognition.getClient(this)
                .requestActivityTransitionUpdates(request, pi)
        }
        // Failure here is non-fatal.
    }

    /**
     * Immutable on Android 12+, which suits the launch intent. The transition intent instead needs
     * FLAG_MUTABLE.
     */
    private fun pendingIntentFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        // Not wrapped in runCatching, unlike startDetection.
        sensorHub.stopDetection()
        runCatching { carConnection?.type?.removeObserver(carObserver) }
        transitionIntent?.let { runCatching { ActivityRecognition.getClient(this).removeActivityTransitionUpdates(it) } }
        // Identity check so this instance clears activeHub only if it still holds its own hub, not
        // one published by a newer instance.
        if (activeHub === sensorHub) activeHub = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun updateNotification(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification's text in place.
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        // Called on every build. Re-creating a channel with an existing id does not reset the
        // importance the user has chosen.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.pt_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        )
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
        // Clicking the entry or the action button opens the app in "find" mode.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            putExtra("action", "find")
        }
        if (launchIntent != null) {
            // Request code 1 keeps this distinct from the transition PendingIntent. The same
            // intent serves both the content tap and the action button.
            val pi = PendingIntent.getActivity(
                this,
                1,
                launchIntent,
                pendingIntentFlags(),
            )
            builder.setContentIntent(pi)
            builder.addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_menu_directions,
                    getString(R.string.pt_action_find),
                    pi,
                ).build(),
            )
        }
        return builder.build()
    }

    companion object {
        /** Fired when a park event is confirmed; carries the latest
         *  barometric pressure (hPa, or NaN) as an extra. */
        private const val ACTION_PARK_DETECTED =
            "com.cysator.app.PARK_DETECTED"
        const val EXTRA_PRESSURE_HPA = "com.cysator.app.PRESSURE_HPA"

        private const val CHANNEL_ID = "park_tracker_detection"
        private const val NOTIFICATION_ID = 4201
        /**
         * 20 000 ms between ticks.
         */
        private const val TICK_MS = 20_000L // 0.05 Hz tick

        private const val ACTION_STOP = "com.cysator.action.STOP"

        /** Shared handle so the broadcast receivers can feed events in. */
        @Volatile
        var activeHub: SensorHub? = null
            /**
             * Only the service writes this; receivers only read it.
             */
            private set

        fun start(context: Context) {
            // startForegroundService obliges the service to call startForeground soon, which
            // onStartCommand does.
            val intent = Intent(context, ParkForegroundService::class.java)
            runCatching {
                ContextCompat.startForegroundService(context, intent)
            }
        }

        fun stop(context: Context) {
            // Stopping goes through onStartCommand with ACTION_STOP rather than through
            // stopService.
            val intent = Intent(context, ParkForegroundService::class.java)
                .setAction(ACTION_STOP)
            runCatching { context.startService(intent) }
        }
    }
}
