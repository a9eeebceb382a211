/*
 * Draws a small vector cursor shape chosen by the remote cursor id and scaled to the canvas size,
 * using white strokes or fills outlined in black. Local helpers share the canvas width and height
 * and build the shapes that several ids reuse.
 */
package com.zenrelix.remote

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun CursorGlyph(id: Int, modifier: Modifier) = Canvas(modifier) {
    val mw = size.width; val mh = size.height
    val c = Color.White; val o = Color.Black
    // Draws a black 2 dp line and then a white 0.8 dp line over it, so each stroke is white with a
    // black border; the order matters because the later line paints on top.
    fun edge(a: Offset, b: Offset) {
        drawLine(o, a, b, 2.dp.toPx())
        drawLine(c, a, b, .8.dp.toPx())
    }
    // Fills a black disc, then strokes a white 270 degree arc in an mw-by-mw square centred
    // vertically by offsetting its top by (mh - mw) / 2, e.g. 10 for a 20 by 40 canvas.
    fun topArc() {
        drawCircle(o, mw / 2, Offset(mw / 2, mh / 2))
        drawArc(c, 0f, 270f, false, Offset(0f, (mh - mw) / 2), Size(mw, mw), style = Stroke(1.dp.toPx()))
    }
    fun cross() {
        edge(Offset(0f, mh / 2), Offset(mw, mh / 2))
        edge(Offset(mw / 2, 0f), Offset(mw / 2, mh))
    }
    // Draws a diagonal between opposite corners, starting at the top right when right is true,
    // plus edges from each end to the nearer top or bottom midpoint.
    fun resize(right: Boolean) {
        val start = Offset(if (right) mw else 0f, 0f); val end = Offset(if (right) 0f else mw, mh)
        edge(start, end)
        edge(start, Offset(mw / 2, 0f))
        edge(end, Offset(mw / 2, mh))
    }
    // Ids are the remote host's system cursor ids; unknown ids fall back to the arrow.
    when (id) {
        // circle with a diagonal bar
        32648 -> {
            drawCircle(c, mw / 2, Offset(mw / 2, mh / 2), style = Stroke(1.dp.toPx()))
            // The bar crosses the circle's bounding square diagonally, from its top left corner to
            // its bottom right corner.
            edge(Offset(0f, mh / 2 - mw / 2), Offset(mw, mh / 2 + mw / 2))
        }
        // text beam
        32513 -> edge(Offset(mw / 2, 0f), Offset(mw / 2, mh)).also {
            edge(Offset(0f, 0f), Offset(mw, 0f)); edge(Offset(0f, mh), Offset(mw, mh))
        }
        // busy indicator
        32514, 32650 -> topArc()
        32642 -> resize(false)
        32643 -> resize(true)
        32515, 32646 -> cross()
        // pointing hand
        32649 -> Path().apply {
            moveTo(mw * .3f, mh); lineTo(mw * .1f, mh * .55f); lineTo(mw * .3f, mh * .55f)
            lineTo(mw * .3f, 0f); lineTo(mw * .5f, 0f); lineTo(mw * .5f, mh * .4f)
            lineTo(mw, mh * .4f); lineTo(mw, mh * .8f); lineTo(mw * .8f, mh); close()
        }.let { drawPath(it, c); drawPath(it, o, style = Stroke(.7f.dp.toPx())) }
        // vertical resize
        32645 -> {
            edge(Offset(mw / 2, 0f), Offset(mw / 2, mh))
            edge(Offset(0f, mh * .3f), Offset(mw / 2, 0f))
            edge(Offset(mw, mh * .7f), Offset(mw / 2, mh))
        }
        // horizontal resize
        32644 -> {
            edge(Offset(0f, mh / 2), Offset(mw, mh / 2))
            edge(Offset(mw * .3f, mh * .25f), Offset(0f, mh / 2))
            edge(Offset(mw * .7f, mh * .75f), Offset(mw, mh / 2))
        }
        // upward arrow
        32516 -> {
            edge(Offset(mw / 2, mh), Offset(mw / 2, 0f))
            edge(Offset(0f, mh * .4f), Offset(mw / 2, 0f))
            edge(Offset(mw, mh * .4f), Offset(mw / 2, 0f))
        }
        else -> Path().apply {
            moveTo(0f, 0f); lineTo(0f, mh * .82f); lineTo(mw * .33f, mh * .61f)
            lineTo(mw * .60f, mh); lineTo(mw * .80f, mh * .91f)
            lineTo(mw * .53f, mh * .56f); lineTo(mw, mh * .56f); close()
        }.let { drawPath(it, c); drawPath(it, o, style = Stroke(.7f.dp.toPx())) }
    }
}
