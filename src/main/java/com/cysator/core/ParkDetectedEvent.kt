/*
 * Records one confirmed park: when it was emitted, the trigger credited for it, and when the trip
 * started.
 */
package com.cysator.core

data class ParkDetectedEvent(
    val timestamp: Long,
    val trigger: Trigger,
    val tripStartedAt: Long,
) {
    enum class Trigger {
        CAR_LINK_DISCONNECT,
        MOTION_WALKING,
        MOTION_STATIONARY,
    }
}
