/*
 * Immutable 2x2 matrix arithmetic, where sums, products, transpose and inverse each return a new
 * Mat2, with companion factories for identity, uniform scale and planar rotation.
 */
package com.cysator.core

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Row-major 2x2 matrix: | a b | | c d |. Enough for planar Kalman covariances. */
data class Mat2(val a: Double, val b: Double, val c: Double, val d: Double) {
    operator fun plus(n: Mat2) = Mat2(a + n.a, b + n.b, c + n.c, d + n.d)
    operator fun minus(n: Mat2) = Mat2(a - n.a, b - n.b, c - n.c, d - n.d)
    operator fun times(n: Mat2) = Mat2(
        a * n.a + b * n.c, a * n.b + b * n.d,
        c * n.a + d * n.c, c * n.b + d * n.d,
    )

    /** Matrix-vector product M*v. */
    fun mulVec(vx: Double, vy: Double) = Pair(a * vx + b * vy, c * vx + d * vy)

    val transposed: Mat2
        get() = Mat2(a, c, b, d)

    val inverse: Mat2
        get() {
            val det = a * d - b * c
            // Near-zero determinants throw IllegalArgumentException rather than producing huge or
            // infinite entries.
            require(abs(det) >= 1e-12) { "Mat2 is singular and cannot be inverted" }
            val inv = 1.0 / det
            // Adjugate over determinant; for example Mat2(2,0,0,4) has det 8 and inverse
            // (0.5,0,0,0.25).
            return Mat2(d * inv, -b * inv, -c * inv, a * inv)
        }

    companion object {
        val IDENTITY = Mat2(1.0, 0.0, 0.0, 1.0)
        fun scalar(s: Double) = Mat2(s, 0.0, 0.0, s)
        /** Rotation by angle theta (radians) about the origin. */
        fun rotation(theta: Double): Mat2 {
            val cc = cos(theta)
            val ss = sin(theta)
            // Positive theta turns counter-clockwise: theta = PI/2 maps (1,0) to (0,1) through
            // mulVec.
            return Mat2(cc, -ss, ss, cc)
        }
    }
}
