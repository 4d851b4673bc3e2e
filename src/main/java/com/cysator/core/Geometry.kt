package com.cysator.core

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/** Angle helpers and small geometry/statistics utilities. */

const val DEG2RAD = 0.017453292519943295
/**
 * The divisor in altitudeFromPressureLinear. For example, a 0.36 hPa drop gives 3 m.
 */
const val HPA_PER_METER = 0.12
const val RAD2DEG = 57.29577951308232

fun norm2(a: Vec2): Double = sqrt(a.x * a.x + a.y * a.y)

fun dist2(a: Vec2, b: Vec2): Double {
    val dx = a.x - b.x
    val dy = a.y - b.y
    return sqrt(dx * dx + dy * dy)
}

fun norm3(a: Vec3): Double = sqrt(a.x * a.x + a.y * a.y + a.z * a.z)

/** Wrap an angle to (-pi, pi]. */
fun wrapPi(angle: Double): Double {
    // Kotlin's % keeps the dividend's sign, so a lies in (-2pi, 2pi) here; one adjustment each way
    // is enough, e.g. 3pi/2 becomes -pi/2.
    var a = angle % (2.0 * PI)
    if (a <= -PI) a += 2.0 * PI
    if (a > PI) a -= 2.0 * PI
    return a
}

/** Signed smallest difference a - b, wrapped to (-pi, pi]. */
fun angleDiff(a: Double, b: Double): Double = wrapPi(a - b)

fun mean(values: List<Double>): Double {
    // An empty list yields NaN instead of throwing, and variance and stdDev pass that NaN on.
    if (values.isEmpty()) return Double.NaN
    return values.sum() / values.size
}

/** Population variance. */
fun variance(values: List<Double>): Double {
    if (values.isEmpty()) return Double.NaN
    val m = mean(values)
    return values.sumOf { (it - m) * (it - m) } / values.size
}

fun stdDev(values: List<Double>): Double = sqrt(variance(values))

/**
 * If lo > hi the result is always hi.
 */
fun clamp(value: Double, lo: Double, hi: Double): Double =
    min(hi, max(lo, value))

/** International standard atmosphere: pressure (hPa) -> altitude (m). */
fun altitudeFromPressure(pressureHpa: Double, referenceHpa: Double): Double {
    val ratio = pressureHpa / referenceHpa
    // A ratio of 1.0 gives 0 m. Pressure below the reference gives a positive height.
    return 44_330.0 * (1.0 - ratio.pow(0.190295))
}

/** Linear conversion used for floor counting (~0.12 hPa per metre). */
fun altitudeFromPressureLinear(pressureHpa: Double, referenceHpa: Double): Double =
    (referenceHpa - pressureHpa) / HPA_PER_METER
