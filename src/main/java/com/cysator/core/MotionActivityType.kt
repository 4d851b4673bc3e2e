/*
 * Activity categories that a MotionActivitySample reports, with UNKNOWN as a catch-all.
 */
package com.cysator.core

enum class MotionActivityType {
    STATIONARY,
    WALKING,
    RUNNING,
    CYCLING,
    AUTOMOTIVE,
    UNKNOWN,
}
