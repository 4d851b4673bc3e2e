/*
 * Turns Activity Recognition transition results into calls on the running park-detection hub. Each
 * entered transition's Play services activity code is mapped to a MotionActivityType and passed on
 * as high confidence, stamped with the wall-clock time when it is received rather than the event's
 * own timestamp.
 */
package com.cysator.sensing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.cysator.core.ActivityConfidence
import com.cysator.core.MotionActivityType

/**
 * Receives Activity Recognition transitions (Google Play services) and
 * forwards entered transitions into the active [SensorHub].
 */
class ActivityTransitionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!ActivityTransitionResult.hasResult(intent)) return
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        // When no ParkForegroundService is running, activeHub is null and the whole batch is
        // dropped.
        val hub = ParkForegroundService.activeHub ?: return
        for (event in result.transitionEvents) {
            // EXIT transitions are also registered by the service but are skipped here.
            if (event.transitionType != ActivityTransition.ACTIVITY_TRANSITION_ENTER) continue
            val activity = when (event.activityType) {
                // ON_FOOT is folded into WALKING. Any code not listed here, such as TILTING,
                // becomes UNKNOWN rather than being dropped.
                DetectedActivity.WALKING, DetectedActivity.ON_FOOT -> MotionActivityType.WALKING
                DetectedActivity.RUNNING -> MotionActivityType.RUNNING
                DetectedActivity.ON_BICYCLE -> MotionActivityType.CYCLING
                DetectedActivity.IN_VEHICLE -> MotionActivityType.AUTOMOTIVE
                DetectedActivity.STILL -> MotionActivityType.STATIONARY
                else -> MotionActivityType.UNKNOWN
            }
            // Transition events from Play services are treated as high
            // confidence here.
            hub.onActivityTransition(activity, ActivityConfidence.HIGH, System.currentTimeMillis())
        }
    }
}
