/*
 * Returns a draw lambda for a floating control. When scroll is true it draws a scroll rail with
 * outward arrows and a movable thumb; otherwise it draws a mouse outline with one filled button.
 * Pressed and thumb are read when the lambda runs, so each draw uses their current values.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

internal fun floatingMouseIcon(
  scroll: Boolean,
  pressed: MutableState<Boolean>,
  thumb: MutableFloatState,
  kind: String,
): DrawScope.() -> Unit = {
  val fill = Color(0xA58B929E)
  val accent = Color(0xA52C3038)
  val active = Color(if (pressed.value) 0xD07799BE else 0xA54C6688)
  if (scroll) {
    val railW = 10.dp.toPx()
    val left = size.width / 2 - railW
    val top = 2.dp.toPx()
    val bottom = size.height - top
    drawRoundRect(accent, Offset(left, top), Size(railW * 2, bottom - top), CornerRadius(railW, railW))
    drawRoundRect(fill, Offset(left, top), Size(railW * 2, bottom - top), CornerRadius(railW, railW), style = Stroke(1.dp.toPx()))
    listOf(true, false).forEach { up ->
      val y = if (up) top + 12.dp.toPx() else bottom - 12.dp.toPx()
      // Each arm sits 4dp from its tip on the side toward the rail centre, so the top chevron
      // points up and the bottom one points down.
      val armY = if (up) (y + 4.dp.toPx()) else (y - 4.dp.toPx())
      val path = Path().apply {
        moveTo(size.width / 2 - 4.dp.toPx(), armY)
        lineTo(size.width / 2, y)
        lineTo(size.width / 2 + 4.dp.toPx(), armY)
      }
      drawPath(path, fill, style = Stroke(1.25.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
    // The thumb is 28dp tall but never taller than a third of the height.
    val thumbSize = 28.dp.toPx().coerceAtMost(size.height / 3)
    // The offset is clamped to a sixth of the height either way, so together with the third-height
    // cap the thumb stays between h/6 and 5h/6.
    val thumbY = size.height / 2 + thumb.floatValue.coerceIn(-size.height / 6f, size.height / 6f)
    drawRoundRect(active, Offset(size.width / 2 - 4.dp.toPx(), thumbY - thumbSize / 2), Size(8.dp.toPx(), thumbSize), CornerRadius(4.dp.toPx(), 4.dp.toPx()))
  } else {
    // Mouse glyph laid out on a 24x32 grid
    withTransform({ scale(size.width / 24f, size.height / 32f, Offset.Zero) }) {
      // The width is in grid units, so the transform scales it along with the shape.
      val stroke = Stroke(1.15f, cap = StrokeCap.Round, join = StrokeJoin.Round)
      val shell = Path().apply {
        moveTo(12f, 2f)
        cubicTo(6f, 2f, 4f, 6f, 4f, 13f)
        lineTo(4f, 20f)
        cubicTo(4f, 27f, 7f, 30f, 12f, 30f)
        cubicTo(17f, 30f, 20f, 27f, 20f, 20f)
        lineTo(20f, 13f)
        cubicTo(20f, 6f, 18f, 2f, 12f, 2f)
        close()
      }
      drawPath(shell, accent)
      val button = Path().apply {
        // Any kind other than "left" draws the right-hand button.
        if (kind == "left") {
          moveTo(11f, 3.5f); cubicTo(6.5f, 4f, 5.5f, 7f, 5.5f, 13f); lineTo(11f, 13f)
        } else {
          moveTo(13f, 3.5f); cubicTo(17.5f, 4f, 18.5f, 7f, 18.5f, 13f); lineTo(13f, 13f)
        }
        close()
      }
      // The button fill is drawn after the shell fill and before the outline, so the outline stays
      // on top.
      drawPath(button, active)
      drawPath(shell, fill, style = stroke)
      // Draws a centre seam, a wheel pill and a faint divider at 14.5, just below the buttons' 13
      // baseline.
      drawLine(fill, Offset(12f, 3f), Offset(12f, 6f), 1f, StrokeCap.Round)
      drawRoundRect(fill, Offset(11.2f, 7f), Size(1.6f, 4f), CornerRadius(.8f, .8f))
      drawLine(fill.copy(alpha = .45f), Offset(5f, 14.5f), Offset(19f, 14.5f), .8f, StrokeCap.Round)
    }
  }
}
