package com.cysator.core

/** Three-axis sensor vector (device frame). */
data class Vec3(val x: Double, val y: Double, val z: Double)
