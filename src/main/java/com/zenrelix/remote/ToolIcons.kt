/*
 * Draws small line-art tool icons with Compose Canvas calls. ToolGlyph derives a scale factor and
 * a stroke width from the canvas size, then picks one private DrawScope helper for the given
 * ToolIcon. Every helper takes coordinates on the same grid and multiplies them by that scale
 * factor, so a glyph grows and shrinks with the canvas. roundRectPath does the same scaling for
 * rounded rectangles, and most helpers build on it.
 */
package com.zenrelix.remote

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Tool glyphs drawn on a 24-unit grid scaled to the canvas size.
 */
@Composable
fun ToolGlyph(icon: ToolIcon, color: Color, modifier: Modifier = Modifier.size(22.dp)) {
    Canvas(modifier) {
        // The scale comes from the shorter side, so on a non-square canvas the glyph fits that
        // side and stays anchored at the top-left. The longer side is left partly empty.
        val s = size.minDimension / 24f
        // Stroke width is 1.8 grid units. Helpers multiply it by factors such as 0.7 or 0.95 to
        // make thinner lines.
        val sw = 1.8f * s
        when (icon) {
            ToolIcon.DragHandle -> drawDragHandle(color, s)
            ToolIcon.EndSession -> drawPower(color, s, sw)
            ToolIcon.WinKey -> drawWinKey(color, s)
            ToolIcon.FitScreen -> drawFitScreen(color, s, sw)
            ToolIcon.Keyboard -> drawKeyboard(color, s, sw)
            ToolIcon.KeyCombo -> drawKeyCombo(color, s, sw)
            ToolIcon.FocusWindow -> drawFocusWindow(color, s, sw)
            ToolIcon.DragLock -> drawMouseHold(color, s, sw)
            ToolIcon.Monitor -> drawMonitor(color, s, sw)
            // ControlHeld draws a filled arrow without a padlock. ControlFree, on the next line,
            // draws an outlined arrow with a padlock.
            ToolIcon.ControlHeld -> drawPointer(color, s, sw, true, false)
            ToolIcon.ControlFree -> drawPointer(color, s, sw, false, true)
        }
    }
}

/**
 * Callers pass raw grid values. All four edges and the corner radius are multiplied by s here, so
 * they must not be scaled beforehand.
 */
private fun DrawScope.roundRectPath(left: Float, top: Float, right: Float, bottom: Float, radius: Float, s: Float): Path =
    Path().apply {
        addRoundRect(
            RoundRect(
                Rect(left * s, top * s, right * s, bottom * s),
                CornerRadius(radius * s, radius * s)
            )
        )
    }

private fun DrawScope.drawDragHandle(color: Color, s: Float) {
    val r = 1.3f * s
    // Two columns by three rows give six dots, at x = 9 and 15 and y = 6, 12 and 18.
    repeat(2) { col ->
        repeat(3) { row ->
            drawCircle(color, r, Offset((9f + col * 6f) * s, (6f + row * 6f) * s))
        }
    }
}

private fun DrawScope.drawPower(color: Color, s: Float, sw: Float) {
    val arcSize = 14f * s
    // Angles run clockwise from 3 o'clock. Starting at -60° and sweeping 300° leaves a 60° gap
    // centred on the top (-90°) of the circle, which has centre (12, 13) and radius 7.
    drawArc(
        color = color,
        startAngle = -60f,
        sweepAngle = 300f,
        useCenter = false,
        topLeft = Offset(12f * s - arcSize / 2f, 13f * s - arcSize / 2f),
        size = Size(arcSize, arcSize),
        style = Stroke(width = sw, cap = StrokeCap.Round)
    )
    // The vertical bar runs down through the arc's top gap to form the power symbol.
    drawLine(
        color,
        Offset(12f * s, 3.6f * s),
        Offset(12f * s, 11.2f * s),
        sw,
        StrokeCap.Round
    )
}

private fun DrawScope.drawWinKey(color: Color, s: Float) {
    val c = 0.9f
    // The index picks each tile's right and bottom edges. For example, index 0 spans (4, 4.5) to
    // (11.4, 11.6) and index 3 spans (12.6, 12.8) to (20, 19.9).
    listOf(4f to 4.5f, 12.6f to 4.5f, 4f to 12.8f, 12.6f to 12.8f).forEachIndexed { index, pair ->
        val (l, t) = pair
        val r = if (index == 0 || index == 2) 11.4f else 20f
        val b = if (index == 0 || index == 1) 11.6f else 19.9f
        drawPath(roundRectPath(l, t, r, b, c, s), color)
    }
}

private fun DrawScope.drawFitScreen(color: Color, s: Float, sw: Float) {
    val p = Path()
    // Each moveTo starts a separate subpath, so the four L-shaped corner brackets are drawn
    // without lines joining them.
    p.moveTo(4.5f * s, 9.5f * s); p.lineTo(4.5f * s, 4.5f * s); p.lineTo(9.5f * s, 4.5f * s)
    p.moveTo(14.5f * s, 4.5f * s); p.lineTo(19.5f * s, 4.5f * s); p.lineTo(19.5f * s, 9.5f * s)
    p.moveTo(19.5f * s, 14.5f * s); p.lineTo(19.5f * s, 19.5f * s); p.lineTo(14.5f * s, 19.5f * s)
    p.moveTo(9.5f * s, 19.5f * s); p.lineTo(4.5f * s, 19.5f * s); p.lineTo(4.5f * s, 14.5f * s)
    drawPath(p, color, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun DrawScope.drawKeyboard(color: Color, s: Float, sw: Float) {
    drawPath(
        roundRectPath(2.5f, 6f, 21.5f, 18f, 2.2f, s),
        color,
        style = Stroke(width = sw, join = StrokeJoin.Round)
    )
    val r = 1.05f * s
    // The key rows are offset from each other: x = 6, 10, 14, 18 on the top row and x = 8, 12, 16
    // on the second.
    repeat(4) { i -> drawCircle(color, r, Offset((6f + i * 4f) * s, 10f * s)) }
    repeat(3) { i -> drawCircle(color, r, Offset((8f + i * 4f) * s, 13.4f * s)) }
    // A filled bar below the key rows draws the space bar.
    drawPath(roundRectPath(7.5f, 15.1f, 16.5f, 16.5f, 0.7f, s), color)
}

private fun DrawScope.drawKeyCombo(color: Color, s: Float, sw: Float) {
    val stroke = Stroke(width = sw, join = StrokeJoin.Round)
    // The back square is drawn at 55% alpha so the front square, which overlaps it from (10, 10),
    // stands out.
    drawPath(roundRectPath(3.5f, 3.5f, 14f, 14f, 2f, s), color.copy(alpha = 0.55f), style = stroke)
    drawPath(roundRectPath(10f, 10f, 20.5f, 20.5f, 2f, s), color, style = stroke)
    val arrow = Path().apply {
        // The chevron's apex at x = 15.25 is the horizontal centre of the front square, which
        // spans 10 to 20.5.
        moveTo(12.7f * s, 16.5f * s)
        lineTo(15.25f * s, 13.7f * s)
        lineTo(17.8f * s, 16.5f * s)
    }
    drawPath(arrow, color, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun DrawScope.drawFocusWindow(color: Color, s: Float, sw: Float) {
    // Dashes are 1.9 grid units long with 1.5-unit gaps, drawn faint and thin as an outer frame.
    drawPath(
        roundRectPath(2.5f, 4.5f, 21.5f, 19.5f, 1.6f, s),
        color.copy(alpha = 0.38f),
        style = Stroke(width = sw * 0.7f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.9f * s, 1.5f * s), 0f))
    )
    drawPath(
        roundRectPath(6.4f, 8f, 17.6f, 17f, 1.4f, s),
        color,
        style = Stroke(width = sw * 0.95f, join = StrokeJoin.Round)
    )
    drawPath(roundRectPath(7.6f, 9.9f, 16.4f, 11.2f, 0.6f, s), color)
}

private fun DrawScope.drawMouseHold(color: Color, s: Float, sw: Float) {
    // A corner radius of 5.4 is half the 10.8 width, so the top and bottom ends are fully round.
    drawPath(
        roundRectPath(6.6f, 3.2f, 17.4f, 20.8f, 5.4f, s),
        color,
        style = Stroke(width = sw, join = StrokeJoin.Round)
    )
    drawLine(
        color,
        Offset(12f * s, 3.4f * s),
        Offset(12f * s, 11f * s),
        sw * 0.85f
    )
    // The filled block marks the left button.
    drawPath(roundRectPath(8.1f, 4.9f, 11.1f, 10.2f, 1.1f, s), color)
}

private fun DrawScope.drawMonitor(color: Color, s: Float, sw: Float) {
    drawPath(
        roundRectPath(2.8f, 4.5f, 21.2f, 16.5f, 2f, s),
        color,
        style = Stroke(width = sw, join = StrokeJoin.Round)
    )
    drawLine(color, Offset(12f * s, 16.5f * s), Offset(12f * s, 19.4f * s), sw)
    drawLine(
        color,
        Offset(9.2f * s, 19.9f * s),
        Offset(14.8f * s, 19.9f * s),
        sw,
        StrokeCap.Round
    )
}

private fun DrawScope.drawPointer(color: Color, s: Float, sw: Float, filled: Boolean, lock: Boolean) {
    val arrowScale = if (lock) 0.8f else 0.95f
    val dx = if (lock) -1.4f else -0.4f
    val dy = if (lock) -1.8f else -0.8f
    // The arrow is scaled, then shifted. With lock, x = 10.9 maps to 5.5 + 8.72 - 1.4 = 12.82 grid
    // units; without lock it maps to 15.455. The smaller, shifted arrow keeps clear of the
    // padlock.
    fun px(x: Float) = (5.5f + x * arrowScale + dx) * s
    fun py(y: Float) = (3.2f + y * arrowScale + dy) * s
    val arrow = Path().apply {
        moveTo(px(0f), py(0f)); lineTo(px(0f), py(14.5f)); lineTo(px(3.6f), py(11.1f))
        lineTo(px(6.1f), py(16.6f)); lineTo(px(8.5f), py(15.5f)); lineTo(px(6.1f), py(10.1f))
        lineTo(px(10.9f), py(10.1f)); close()
    }
    if (filled) drawPath(arrow, color) else drawPath(
        arrow, color.copy(alpha = 0.8f),
        style = Stroke(width = sw * 0.9f, join = StrokeJoin.Round)
    )
    if (lock) {
        drawPath(roundRectPath(13.4f, 16.6f, 20.6f, 21.8f, 1.0f, s), color)
        // Starting at 180° and sweeping 180° clockwise draws the upper semicircle as the shackle.
        // Its centre is at (17, 16.4), with ends near the top of the lock body.
        drawArc(
            color,
            180f,
            180f,
            false,
            topLeft = Offset(15.1f * s, 14.5f * s),
            size = Size(3.8f * s, 3.8f * s),
            style = Stroke(width = sw * 0.8f, cap = StrokeCap.Round)
        )
    }
}
