/*
 * Draws each AppSymbol as stroked line art on a Compose Canvas, using coordinates from a 24-unit
 * grid scaled to the canvas's smaller side. The local helpers line, poly and rect take grid
 * coordinates, multiply them by the unit and share one round-capped stroke width. A when over the
 * symbol builds each shape from those helpers plus direct drawCircle and drawArc calls. Several
 * symbols share a branch and differ only in an added detail.
 */
package com.zenrelix.remote

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * The unit comes from minDimension and every offset starts at the canvas origin, so on a
 * non-square canvas the figure sits in a square at the top-left. For example, on a 48x24 canvas u
 * is 1 and the drawing spans only x 0 to 24.
 */
@Composable
fun Symbol(symbol: AppSymbol, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Symbols are designed on a 24x24 grid scaled to the canvas.
        val u = size.minDimension / 24f
        // The stroke is 1.7 grid units wide, so a 48-pixel canvas gives u = 2 and a 3.4-pixel
        // stroke. line() passes the same width so that lines match the outlines.
        val s = Stroke(1.7f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
            color, Offset(x1 * u, y1 * u), Offset(x2 * u, y2 * u), 1.7f * u, StrokeCap.Round
        )
        // Takes flat x,y pairs and needs an even count. Only even indices act, each reading the
        // next value as y, so an odd count reads past the end. The path is never closed, which is
        // why closed shapes such as Document repeat their first point.
        fun poly(vararg pts: Float) = drawPath(Path().apply {
            pts.forEachIndexed { i, _ ->
                if (i % 2 == 0) {
                    if (i == 0) moveTo(pts[i] * u, pts[i + 1] * u) else lineTo(pts[i] * u, pts[i + 1] * u)
                }
            }
        }, color, style = s)
        // Takes two corner points rather than a size. The corner radius is in grid units.
        fun rect(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float = 2f) = drawRoundRect(
            color,
            Offset(x1 * u, y1 * u),
            Size((x2 - x1) * u, (y2 - y1) * u),
            CornerRadius(radius * u),
            style = s
        )
        when (symbol) {
            AppSymbol.Disk -> {
                rect(2f, 5f, 22f, 20f); line(3f, 14f, 21f, 14f); drawCircle(color, 1f * u, Offset(18f * u, 17f * u))
            }
            AppSymbol.Document -> {
                poly(5f, 2f, 15f, 2f, 20f, 7f, 20f, 22f, 5f, 22f, 5f, 2f); poly(15f, 2f, 15f, 7f, 20f, 7f)
                line(8f, 12f, 17f, 12f); line(8f, 16f, 17f, 16f)
            }
            // The outline returns to (2,7) and continues to (22,7), so the tab divider is drawn in
            // the same path.
            AppSymbol.Folder -> poly(2f, 7f, 2f, 19f, 22f, 19f, 22f, 6f, 12f, 6f, 9f, 3f, 2f, 3f, 2f, 7f, 22f, 7f)
            AppSymbol.Terminal -> {
                rect(2f, 3f, 22f, 21f); poly(6f, 8f, 10f, 11f, 6f, 14f); line(13f, 15f, 18f, 15f)
            }
            // Both branches share the speaker body. Mute adds an X, while Speaker adds two arcs of
            // 110 degrees centred on the rightward direction, with a shared left edge and
            // different heights.
            AppSymbol.Speaker, AppSymbol.Mute -> {
                poly(3f, 9f, 7f, 9f, 12f, 5f, 12f, 19f, 7f, 15f, 3f, 15f, 3f, 9f)
                if (symbol == AppSymbol.Mute) {
                    line(16f, 9f, 22f, 15f); line(16f, 15f, 22f, 9f)
                } else {
                    drawArc(color, -55f, 110f, false, Offset(11f * u, 6f * u), Size(8f * u, 12f * u), style = s)
                    drawArc(color, -55f, 110f, false, Offset(11f * u, 2f * u), Size(12f * u, 20f * u), style = s)
                }
            }
            AppSymbol.More -> {
                drawCircle(color, 10f * u, Offset(12f * u, 12f * u), style = s)
                // Without a style these dots are filled rather than stroked.
                listOf(7f, 12f, 17f).forEach { drawCircle(color, 1f * u, Offset(it * u, 12f * u)) }
            }
            // The shoulders are the top half of an oval spanning y 12 to 27, so the stroke ends at
            // its centre line of y 19.5, inside the grid.
            AppSymbol.Person, AppSymbol.DeleteAccount, AppSymbol.Assist -> {
                drawCircle(color, 3.5f * u, Offset(11f * u, 7f * u), style = s)
                drawArc(color, 180f, 180f, false, Offset(3f * u, 12f * u), Size(16f * u, 15f * u), style = s)
                if (symbol == AppSymbol.DeleteAccount) {
                    drawCircle(color, 4f * u, Offset(19f * u, 17f * u), style = s); line(17f, 17f, 21f, 17f)
                }
                if (symbol == AppSymbol.Assist) {
                    drawCircle(color, 2.5f * u, Offset(19f * u, 9f * u), style = s)
                    drawArc(color, 260f, 100f, false, Offset(15f * u, 14f * u), Size(8f * u, 8f * u), style = s)
                }
            }
            AppSymbol.Chevron -> poly(9f, 5f, 16f, 12f, 9f, 19f)
            AppSymbol.Refresh -> {
                // The arc starts at the upper right and sweeps 295 degrees, leaving a 65-degree
                // gap. The polyline draws the arrowhead's corner at (21,3).
                drawArc(color, -45f, 295f, false, Offset(3f * u, 3f * u), Size(18f * u, 18f * u), style = s)
                poly(21f, 3f, 21f, 9f, 15f, 9f)
            }
            AppSymbol.Photo -> {
                rect(2f, 3f, 22f, 21f); drawCircle(color, 2f * u, Offset(8f * u, 8f * u), style = s)
                poly(3f, 18f, 10f, 12f, 14f, 16f, 18f, 11f, 22f, 15f)
            }
            // Both share the frame, and the arrow is mirrored by swapping the shaft's ends and
            // flipping the head.
            AppSymbol.Download, AppSymbol.Upload -> {
                rect(3f, 3f, 21f, 21f)
                if (symbol == AppSymbol.Download) {
                    line(12f, 6f, 12f, 17f); poly(7f, 12f, 12f, 17f, 17f, 12f)
                } else {
                    line(12f, 17f, 12f, 6f); poly(7f, 11f, 12f, 6f, 17f, 11f)
                }
            }
            AppSymbol.Share -> {
                poly(4f, 10f, 4f, 21f, 20f, 21f, 20f, 10f); poly(7f, 7f, 12f, 2f, 17f, 7f); line(12f, 2f, 12f, 15f)
            }
            AppSymbol.Check -> {
                drawCircle(color, 9f * u, Offset(12f * u, 12f * u), style = s); poly(7f, 12f, 10f, 15f, 17f, 8f)
            }
            AppSymbol.Bell -> {
                poly(4f, 17f, 6f, 14f, 6f, 9f, 8f, 5f, 12f, 3f, 16f, 5f, 18f, 9f, 18f, 14f, 20f, 17f, 4f, 17f)
                // In screen coordinates, where y grows downward, a sweep from 0 to 180 degrees
                // draws the lower half of the oval, which forms the clapper below the rim.
                drawArc(color, 0f, 180f, false, Offset(9f * u, 17f * u), Size(6f * u, 5f * u), style = s)
            }
            AppSymbol.Touchpad -> {
                // A 7-unit radius rounds the outline. The two lines split its top into two button
                // areas.
                rect(4f, 2f, 20f, 22f, 7f); line(12f, 2f, 12f, 10f); line(4f, 10f, 20f, 10f)
            }
            AppSymbol.Direct -> poly(
                7f, 21f, 3f, 14f, 5f, 12f, 9f, 15f, 9f, 3f, 12f, 3f, 12f, 11f, 19f, 11f, 21f, 14f, 19f, 21f, 7f, 21f
            )
            AppSymbol.Scroll -> {
                line(12f, 2f, 12f, 22f); poly(6f, 8f, 12f, 2f, 18f, 8f); poly(6f, 16f, 12f, 22f, 18f, 16f)
            }
            AppSymbol.Display -> {
                rect(2f, 3f, 22f, 17f); line(12f, 17f, 12f, 21f); line(7f, 21f, 17f, 21f)
            }
        }
    }
}
