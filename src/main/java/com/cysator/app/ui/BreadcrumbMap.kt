package com.cysator.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Schematic map of breadcrumb points relative to the car at the origin.
 * The car is the ringed dot, the last point ends the trail.
 * Scales to fit; no map tiles.
 */
@Composable
fun BreadcrumbMap(points: List<Offset>, modifier: Modifier = Modifier, tint: Color = Brand.primaryText) {
    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Brand.fill)
            .fillMaxSize(),
    ) {
        // An empty list draws only the background, with no car marker.
        if (points.isEmpty()) return@Canvas

        // Map local coordinates into canvas px, auto-fitting the path with
        // padding so short and long rides both use the whole card.
        val xs = points.map { it.x } + 0f
        val ys = points.map { it.y } + 0f
        val cx = (xs.min() + xs.max()) / 2f
        val cy = (ys.min() + ys.max()) / 2f
        // A minimum span of 6 avoids dividing by zero when all points coincide and limits how far
        // a tiny trail zooms in.
        val spanX = maxOf(xs.max() - xs.min(), 6f)
        val spanY = maxOf(ys.max() - ys.min(), 6f)
        val pad = 26f
        // The smaller axis scale keeps the aspect ratio. On a 300×200 canvas with 10×10 spans:
        // min((300−52)/10, (200−52)/10) = 14.8.
        val scale = minOf(
            (size.width - 2 * pad) / spanX,
            (size.height - 2 * pad) / spanY,
        )
        fun p(pt: Offset) = Offset(
            size.width / 2f + (pt.x - cx) * scale,
            size.height / 2f - (pt.y - cy) * scale, // y up in points, down on canvas
        )

        // A single point draws no line, only the end marker.
        if (points.size > 1) {
            val path = Path().apply {
                val first = p(points.first())
                moveTo(first.x, first.y)
                for (pt in points.drop(1)) {
                    val c = p(pt)
                    lineTo(c.x, c.y)
                }
            }
            drawPath(
                path = path,
                color = tint.copy(alpha = 0.9f),
                style = Stroke(width = 6f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }

        // Car at the origin; the last point ends the trail.
        val car = p(Offset.Zero)
        // A 9px dot with a 5px background hole forms the ring that marks the car.
        drawCircle(color = tint, radius = 9f, center = car)
        drawCircle(color = Brand.background, radius = 5f, center = car)
        val end = p(points.last())
        // A faint 13px halo under a 6px dot marks the trail's end.
        drawCircle(color = tint.copy(alpha = 0.25f), radius = 13f, center = end)
        drawCircle(color = tint, radius = 6f, center = end)
    }
}
