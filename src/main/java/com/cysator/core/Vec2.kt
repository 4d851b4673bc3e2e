package com.cysator.core

/** Planar vector in the local frame (x east, y north), metres. */
data class Vec2(val x: Double, val y: Double) {
    companion object {
        val ZERO = Vec2(0.0, 0.0)
    }
}
