/*
 * Handles one touch gesture on a scroll control, choosing among a single wheel step, continuous
 * wheel scrolling and moving the control itself. A first loop sorts the gesture by elapsed time
 * and movement. A second loop then sends each later move to applyMove, which shares the anchor,
 * the scroll remainder and the dragging flag. The finally block resets the pressed and thumb
 * states whichever path ends the gesture.
 */
package com.zenrelix.remote

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

class ScrollControlGesture(
    private val session: RemoteSession,
    private val pressed: MutableState<Boolean>,
    private val w: Float,
    private val h: Float,
    private val density: Density,
    private val x: MutableState<Float>,
    private val y: MutableState<Float>,
    private val thumb: MutableFloatState,
    private val prefs: SharedPreferences,
    private val kind: String
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // 长按后移动=拖动位置，快速移动=滚轮，快点=单步滚轮
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        pressed.value = true; var dragging = false; var anchor = down.position
        var scroll = 0f
        fun applyMove(p: Offset) {
            val delta = p - anchor; anchor = p
            if (dragging) { x.value = (x.value + delta.x / w.coerceAtLeast(1f)).coerceIn(0f, 1f)
                y.value = (y.value + delta.y / h.coerceAtLeast(1f)).coerceIn(0f, 1f) }
            else { scroll -= delta.y / this@ScrollControlGesture.density.density * 6f; val t = scroll.toInt()
                if (t != 0) { session.sendWheel(0, t); scroll -= t }
                // The thumb offset follows the finger relative to the press point, clamped to ±20
                // dp.
                thumb.floatValue = (p.y - down.position.y).coerceIn(-20.dp.toPx(), 20.dp.toPx()) }
        }
        try {
            // 第一阶段：长按拖动 vs 快速滚动 vs 快点滚轮
            var result: Int = 0
            var p = down.position
            while (true) {
                val ev = awaitPointerEvent()
                val chg = ev.changes.firstOrNull { it.id == down.id } ?: break
                // A release before the slop is crossed counts as a tap (1) under 300 ms, otherwise
                // as a still long press (4) that sends nothing; a lost pointer leaves 0, which
                // also sends nothing.
                if (!chg.pressed) { result = if (chg.uptimeMillis - down.uptimeMillis < 300) 1 else 4; break }
                p = chg.position
                if ((p - down.position).getDistance() > viewConfiguration.touchSlop) {
                    // Crossing the touch slop at or after 300 ms moves the control (3); crossing
                    // it earlier scrolls the wheel (2).
                    chg.consume(); result = if (chg.uptimeMillis - down.uptimeMillis >= 300) 3 else 2; break
                }
            }
            when (result) {
                // A tap in the top half sends a +120 step, and a tap in the bottom half sends
                // -120.
                1 -> session.sendWheel(0, if (down.position.y < size.height / 2) 120 else -120)
                2, 3 -> {
                    dragging = result == 3
                    // 以按下点为基准应用越过阈值的这一帧
                    applyMove(p)
                    // 拖动循环：消费每一帧并应用位移
                    while (true) { val ev = awaitPointerEvent()
                        val chg = ev.changes.firstOrNull { it.id == down.id } ?: break
                        if (!chg.pressed) break
                        chg.consume(); applyMove(chg.position)
                    }
                }
            }
        } finally {
            // 无论何种路径（含协程取消），都复位按下状态与拇指偏移，拖动时持久化
            pressed.value = false; thumb.floatValue = 0f
            // dragging is set before the drag loop starts, so a cancelled drag still saves the
            // position.
            if (dragging) { prefs.persistPosition(kind, x, y) }
        }
    }
}
