/*
 * Declares three confidence levels, LOW, MEDIUM and HIGH, in ascending declaration order.
 */
package com.cysator.core

enum class ActivityConfidence { LOW, MEDIUM, HIGH }
