/*
 * Turns car-link connect/disconnect events and motion-activity samples into at most one park event
 * per trip. A connect or an automotive sample starts a trip in DRIVING. A disconnect, walking or
 * stationarity after a long enough trip arms MAYBE_PARKED. evaluate, reached from motion samples
 * and from onTick, then confirms into PARKED and returns the event. Disconnects always return
 * null, so a disconnect-armed park is only emitted by a later tick or motion sample, and once
 * PARKED nothing emits until a new trip begins.
 */
package com.cysator.core

/**
 * Pure state machine that decides if/when to emit a [ParkDetectedEvent].
 *
 * Car-link disconnects and motion activity arm a pending park; walking or
 * sustained stationarity is used to confirm the user has actually exited
 * the vehicle before the event is emitted.
 */
class ParkDetector(private val config: Config = Config()) {

    enum class State { IDLE, DRIVING, MAYBE_PARKED, PARKED }

    data class Config(
        val registeredCarDeviceIds: Set<String> = emptySet(),
        /** Delay between exit signal and confirming parking. */
        val confirmationDelayMs: Long = 45_000,
        /** After this wait a car-link trigger confirms parking; a motion trigger falls back to driving. */
        val maxConfirmationWaitMs: Long = 10 * 60_000,
        /** Drop trips shorter than this as suspected noise. */
        val minTripDurationMs: Long = 60_000,
        val minConfidence: ActivityConfidence = ActivityConfidence.MEDIUM,
    ) {
        /**
         * Normalized once here so each lookup only normalizes the incoming id; for example " AA:BB
         * " and "aa:bb" then match.
         */
        val normalizedIds: Set<String> =
            registeredCarDeviceIds.map { it.trim().lowercase() }.toSet()

        companion object {
            fun normalize(id: String): String = id.trim().lowercase()
        }
    }

    /**
     * PARKED persists until reset or until a connect or automotive sample starts a new trip.
     */
    var state: State = State.IDLE
        private set

    /**
     * Set only by the first beginTrip of a trip, so later automotive samples or reconnects never
     * move it; only reset clears it, and confirm leaves it in place.
     */
    private var tripStartedAt: Long? = null
    /**
     * When the pending park was armed; the maxConfirmationWaitMs timeout is measured from here.
     */
    private var triggerAt: Long? = null
    private var triggerReason: ParkDetectedEvent.Trigger? = null
    /**
     * Start of the stationary run while pending; that run confirms once it is confirmationDelayMs
     * old.
     */
    private var stationarySince: Long? = null
    /**
     * Once set, the next evaluate on a long enough trip confirms at once.
     */
    private var sawWalkingSinceTrigger = false

    /**
     * Unlike beginTrip, this also forgets the trip start time.
     */
    fun reset() {
        state = State.IDLE
        tripStartedAt = null
        triggerAt = null
        triggerReason = null
        stationarySince = null
        sawWalkingSinceTrigger = false
    }

    /**
     * A null device id counts as the registered car, so with an empty registered set only null ids
     * pass.
     */
    private fun isRegisteredCar(deviceId: String?): Boolean {
        if (deviceId == null) return true
        return config.normalizedIds.contains(Config.normalize(deviceId))
    }

    /**
     * Orders the confidences so that samples below config.minConfidence can be dropped; with the
     * MEDIUM default, LOW samples are ignored.
     */
    private fun rank(c: ActivityConfidence) = when (c) {
        ActivityConfidence.LOW -> 0
        ActivityConfidence.MEDIUM -> 1
        ActivityConfidence.HIGH -> 2
    }

    /**
     * Returns false when no trip has started. With the 60 000 ms default, a trip started at t=0
     * qualifies from t=60 000.
     */
    private fun tripLongEnough(now: Long): Boolean {
        val start = tripStartedAt ?: return false
        return now - start >= config.minTripDurationMs
    }

    /**
     * Keeps an existing trip start, so a resumed drive extends the same trip, but discards any
     * pending park.
     */
    private fun beginTrip(now: Long) {
        state = State.DRIVING
        if (tripStartedAt == null) tripStartedAt = now
        triggerAt = null
        triggerReason = null
        stationarySince = null
        sawWalkingSinceTrigger = false
    }

    /**
     * Walking as the reason already counts as having walked, so the next evaluate confirms at
     * once; a stationary reason starts the stationary clock at now.
     */
    private fun armPending(now: Long, reason: ParkDetectedEvent.Trigger) {
        state = State.MAYBE_PARKED
        triggerAt = now
        triggerReason = reason
        sawWalkingSinceTrigger = reason == ParkDetectedEvent.Trigger.MOTION_WALKING
        stationarySince = if (reason == ParkDetectedEvent.Trigger.MOTION_STATIONARY) {
            now
        } else {
            null
        }
    }

    /**
     * If no trip start was recorded, the event's trip start equals now.
     */
    private fun confirm(now: Long, trigger: ParkDetectedEvent.Trigger): ParkDetectedEvent {
        val start = tripStartedAt ?: now
        state = State.PARKED
        triggerAt = null
        stationarySince = null
        return ParkDetectedEvent(now, trigger, start)
    }

    /**
     * Only ids that pass isRegisteredCar have any effect. A connect starts a trip, or restarts one
     * after PARKED. A disconnect can only arm a pending park.
     */
    fun onCarLink(event: CarLinkEvent): ParkDetectedEvent? {
        if (event.connected) {
            if (isRegisteredCar(event.deviceId)) {
                if (state == State.PARKED) reset()
                beginTrip(event.timestamp)
            }
            return null
        }

        if (isRegisteredCar(event.deviceId)) {
            when (state) {
                State.IDLE -> {
                    // Disconnect without a seen trip: synthesize a minimal trip
                    // so a park event can still be emitted.
                    tripStartedAt = event.timestamp - config.minTripDurationMs
                    // Backdating by exactly minTripDurationMs makes tripLongEnough pass at once;
                    // with the default, a disconnect at 100 000 gives a trip start of 40 000.
                    armPending(event.timestamp, ParkDetectedEvent.Trigger.CAR_LINK_DISCONNECT)
                }
                State.DRIVING, State.MAYBE_PARKED -> {
                    // A disconnect after a too-short trip is dropped and the state kept. In
                    // MAYBE_PARKED, a qualifying disconnect re-arms with a fresh triggerAt and the
                    // car-link reason.
                    if (tripLongEnough(event.timestamp)) {
                        armPending(event.timestamp, ParkDetectedEvent.Trigger.CAR_LINK_DISCONNECT)
                    }
                }
                State.PARKED -> Unit
            }
        }
        return null
    }

    fun onMotionActivity(sample: MotionActivitySample): ParkDetectedEvent? {
        // Low-confidence samples are ignored before any state change.
        if (rank(sample.confidence) < rank(config.minConfidence)) return null

        when (sample.type) {
            MotionActivityType.AUTOMOTIVE -> {
                when (state) {
                    State.IDLE, State.PARKED -> {
                        // As for a car-link connect, a new trip after a park starts afresh.
                        if (state == State.PARKED) reset()
                        beginTrip(sample.timestamp)
                    }
                    // A park armed by a car-link disconnect survives automotive samples. Any other
                    // pending park falls back to DRIVING with its trigger cleared, and the trip
                    // start is kept.
                    State.DRIVING, State.MAYBE_PARKED -> {
                        // Driving resumed (e.g. brief stop at traffic light).
                        if (state != State.MAYBE_PARKED ||
                            triggerReason != ParkDetectedEvent.Trigger.CAR_LINK_DISCONNECT
                        ) {
                            state = State.DRIVING
                            triggerAt = null
                            triggerReason = null
                            stationarySince = null
                            sawWalkingSinceTrigger = false
                        }
                    }
                }
            }
            MotionActivityType.WALKING, MotionActivityType.RUNNING -> {
                // While pending, any walking confirms on this evaluate if the trip is long enough,
                // whatever armed the park.
                if (state == State.MAYBE_PARKED) {
                    sawWalkingSinceTrigger = true
                    return evaluate(sample.timestamp)
                }
                // Arming with the walking reason sets the walking flag, so a qualifying drive both
                // arms and confirms in this same call.
                if (state == State.DRIVING && tripLongEnough(sample.timestamp)) {
                    armPending(sample.timestamp, ParkDetectedEvent.Trigger.MOTION_WALKING)
                    return evaluate(sample.timestamp)
                }
            }
            MotionActivityType.STATIONARY -> {
                // Arming here only starts the stationary clock. A repeated stationary sample while
                // pending keeps the first stationarySince, so the delay is not restarted.
                if (state == State.DRIVING && tripLongEnough(sample.timestamp)) {
                    armPending(sample.timestamp, ParkDetectedEvent.Trigger.MOTION_STATIONARY)
                } else if (state == State.MAYBE_PARKED && stationarySince == null) {
                    stationarySince = sample.timestamp
                }
                // In any state other than MAYBE_PARKED, evaluate returns null.
                return evaluate(sample.timestamp)
            }
            // Cycling and unknown samples neither cancel nor advance a pending park.
            MotionActivityType.CYCLING, MotionActivityType.UNKNOWN -> Unit
        }
        return null
    }

    /**
     * Drives the time-based confirmations; without regular ticks, a disconnect-armed park waits
     * for a later motion sample.
     */
    fun onTick(now: Long): ParkDetectedEvent? = evaluate(now)

    /**
     * Checks in priority order: seen walking, then a stationary run of confirmationDelayMs, then
     * the maxConfirmationWaitMs timeout. With the defaults, a stationary park armed at 100 000
     * confirms on the first tick at or after 145 000.
     */
    private fun evaluate(now: Long): ParkDetectedEvent? {
        if (state != State.MAYBE_PARKED) return null
        val triggeredAt = triggerAt ?: return null
        if (!tripLongEnough(now)) return null

        if (sawWalkingSinceTrigger) {
            return confirm(now, ParkDetectedEvent.Trigger.MOTION_WALKING)
        }

        val since = stationarySince
        if (since != null && now - since >= config.confirmationDelayMs) {
            return confirm(now, ParkDetectedEvent.Trigger.MOTION_STATIONARY)
        }

        // With the defaults, a park armed at 0 times out at 600 000.
        if (now - triggeredAt >= config.maxConfirmationWaitMs) {
            // Timed out: a car-link disconnect still confirms, motion triggers fall back to driving.
            if (triggerReason == ParkDetectedEvent.Trigger.CAR_LINK_DISCONNECT) {
                return confirm(now, ParkDetectedEvent.Trigger.CAR_LINK_DISCONNECT)
            }
            // tripStartedAt is kept, so the same trip can arm again later.
            state = State.DRIVING
            triggerAt = null
            triggerReason = null
            stationarySince = null
        }
        return null
    }
}
