package com.zenrelix.remote

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntRect
import kotlin.jvm.internal.Ref
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.touchpadPointerGesture(
    session: RemoteSession,
    lastTapUpMs: Ref.LongRef,
    directTaps: DirectTapSequence,
    haptic: HapticFeedback,
    acc: FloatArray,
    sens: Float,
    paneRef: State<IntRect>,
    ovW: MutableIntState,
    ovH: MutableIntState,
    vx: MutableFloatState,
    vy: MutableFloatState,
    dragLock: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val direct = session.pointerMode == PointerMode.Direct
    // In direct mode a single pointer may only act when the first touch lands on the canvas.
    val allowSingle = !(
        direct &&
            !touchpadAbsolute(
                session,
                paneRef,
                ovW,
                ovH,
                vx,
                vy,
                down.position,
                tap = false,
            )
        )
    val safety = GestureSafety(allowSinglePointer = allowSingle)
    val directGesture = DirectTouchGesture(viewConfiguration.touchSlop).also {
        if (!allowSingle) it.suppress()
    }
    // Single-finger pans use the offset from the down position applied to these starting values,
    // so frames do not compound.
    val startPan = CanvasPan(session.panX, session.panY)
    val startZoom = session.renderZoom
    // lastTapUpMs is nonzero only after a plain relative tap, so only a tap followed by
    // touch-and-move starts a drag.
    val isSecondTap = down.uptimeMillis - lastTapUpMs.element < 500L
    var dragging = false

    var maxPointers = 1
    var totalMove = 0f
    var singleMove = 0f
    var lastPos = down.position
    var trailingPos = down.position
    var trailingT = down.uptimeMillis

    var pinchDist0 = 0f
    var threeStartX = Float.NaN
    var threeStartY = Float.NaN
    var twoGesture: TwoFingerGesture? = null
    var twoRefZoom = 1f
    var twoRefCursorZoom = 1f
    var twoStartPan = CanvasPan(0f, 0f)
    var twoDownT = 0L
    var twoLastMid = Offset.Zero
    var prevMid: Offset? = null
    var scrollAbsolute = false
    var scrollRx = 0f
    var scrollRy = 0f
    // Armed on the first three-finger frame; fires at most once per gesture.
    var threeFingerSwitchFired = false

    fun beginDrag() {
        // Starts a drag at most once per gesture, and never once a second finger has touched.
        if (dragging || !allowSingle || maxPointers != 1) return
        if (direct) {
            // In direct mode the drag begins at the down position and only when that position maps
            // onto the canvas.
            if (!touchpadAbsolute(session, paneRef, ovW, ovH, vx, vy, down.position, tap = false)) return
        } else {
            // Applies pending relative motion first, so the button press happens at the up-to-date
            // cursor.
            touchpadFlushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
        }
        dragging = true
        session.sendMouseMove(vx.floatValue, vy.floatValue)
        session.sendMouseBtn("left", true)
        if (!direct) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    try {
        while (true) {
            // The 60 ms timeout wakes the loop even when no pointer events arrive, so a motionless
            // finger can still be recognised as a hold; a timed-out frame only runs the hold check
            // and loops again.
            val event = withTimeoutOrNull(60) { awaitPointerEvent() }

            if (event == null) {
                // A hold past 450 ms starts a relative drag only if the finger has stayed within
                // 14 px.
                if (maxPointers == 1 && SystemClock.uptimeMillis() - down.uptimeMillis > 450L) {
                    if (direct) {
                        if (directGesture.hold()) {
                            directTaps.cancel()
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        }
                    } else if (!dragging && singleMove < 14f) {
                        beginDrag()
                    }
                }
                continue
            }

            val pressed = event.changes.filter { it.pressed }
            // When a second finger joins, any single-finger action is undone: the held left button
            // is released, pending motion is dropped, and neither a double-tap nor a direct tap
            // can follow.
            if (pressed.size >= 2 && maxPointers == 1) {
                if (dragging) session.sendMouseBtn("left", false)
                dragging = false
                acc[0] = 0f
                acc[1] = 0f
                lastTapUpMs.element = 0L
                directGesture.suppress()
                directTaps.cancel()
            }

            maxPointers = maxOf(maxPointers, pressed.size)
            safety.observe(pressed.size)
            pressed.firstOrNull()?.let { trailingT = it.uptimeMillis }

            // ── 3‑finger horizontal swipe → desktop switch ─────────────
            if (pressed.isNotEmpty()) {
                if (pressed.size >= 3) {
                    val n = 3f
                    val mx = pressed.take(3).sumOf { it.position.x.toDouble() }.toFloat() / n
                    val my = pressed.take(3).sumOf { it.position.y.toDouble() }.toFloat() / n
                    if (threeStartX.isNaN()) {
                        threeStartX = mx
                        threeStartY = my
                    } else {
                        val dx = mx - threeStartX
                        // Fires at most once, and only when horizontal travel of the three-finger
                        // centroid exceeds 70 px and outweighs vertical travel.
                        if (!threeFingerSwitchFired &&
                            abs(dx) > 70f && abs(dx) > abs(my - threeStartY)
                        ) {
                            session.switchDesktop(left = dx < 0f)
                            threeFingerSwitchFired = true
                        }
                    }
                } else if (pressed.size == 2 && maxPointers == 2) {
                    val mid = (pressed[0].position + pressed[1].position) / 2f
                    val dist = (pressed[0].position - pressed[1].position).getDistance()
                    if (pinchDist0 == 0f) {
                        // pinchDist0 == 0 marks the first two-finger frame; the 1 px floor keeps
                        // the ratio finite when both fingers start on the same spot.
                        pinchDist0 = maxOf(dist, 1f)
                        twoRefZoom = session.zoom
                        twoRefCursorZoom = session.renderZoom
                        twoStartPan = CanvasPan(session.panX, session.panY)
                        twoDownT = trailingT
                        twoGesture = TwoFingerGesture(pinchDist0, viewConfiguration.touchSlop)
                        twoLastMid = mid
                    }
                    val ratio = dist / pinchDist0

                    prevMid?.let { totalMove += (mid - it).getDistance() }

                    // twoLastMid is assigned only on the first two-finger frame, so moveX/moveY
                    // and the pinch anchor measure total travel since both fingers landed, not
                    // per-frame deltas.
                    val gesture = twoGesture!!
                    when (
                        gesture.update(
                            distance = dist,
                            moveX = mid.x - twoLastMid.x,
                            moveY = mid.y - twoLastMid.y,
                            elapsedMs = trailingT - twoDownT,
                        )
                    ) {
                        TwoFingerGesture.Intent.Pinch -> {
                            safety.pinch()
                            // Zoom scales the value held when the second finger landed and is
                            // clamped to 1..4. Starting at 1.5, spreading to twice the distance
                            // gives 3.0, and spreading to three times gives 4.5, clamped to 4.
                            val zoomNew = (twoRefZoom * ratio).coerceIn(1f, 4f)
                            // Keeps the canvas point under the starting midpoint under the current
                            // midpoint as the scale changes.
                            val pan2 = InteractionGeometry.anchoredPan(
                                paper = touchpadCanvasRect(paneRef, session, ovW, ovH),
                                oldScale = twoRefCursorZoom,
                                newScale = session.renderZoomFor(zoomNew),
                                oldPan = twoStartPan,
                                oldFx = twoLastMid.x,
                                oldFy = twoLastMid.y,
                                newFx = mid.x,
                                newFy = mid.y,
                            )
                            session.zoom = zoomNew
                            session.panX = pan2.x
                            session.panY = pan2.y
                        }
                        TwoFingerGesture.Intent.Scroll -> {
                            safety.suppressTap()
                            // Latched once: in direct mode, wheel events are only sent when the
                            // scroll began over the canvas.
                            if (!scrollAbsolute) {
                                scrollAbsolute = !direct ||
                                    touchpadAbsolute(
                                        session, paneRef, ovW, ovH, vx, vy,
                                        twoLastMid, tap = false,
                                    )
                            }
                            if (scrollAbsolute) {
                                // Wheel steps are 1.2 per pixel of midpoint travel, less what was
                                // already sent. For example, a 10 px downward move gives sy = 12
                                // and sends -12, and scrollRy becomes 10, so the same position
                                // next frame sends nothing. A 0.5 px move truncates to 0 and sends
                                // nothing, but the travel stays counted for later frames.
                                val sx = (mid.x - twoLastMid.x - scrollRx) * 1.2f
                                val sy = (mid.y - twoLastMid.y - scrollRy) * 1.2f
                                val ix = (-sx).toInt()
                                val iy = (-sy).toInt()
                                if (ix != 0 || iy != 0) {
                                    session.sendWheel(ix, iy)
                                    scrollRx -= ix / 1.2f
                                    scrollRy -= iy / 1.2f
                                }
                            }
                        }
                        else -> Unit
                    }
                    prevMid = mid
                } else if (pressed.size == 1 && safety.mayUseSinglePointer) {
                    val ch = pressed[0]
                    val moved = ch.position - lastPos
                    singleMove += moved.getDistance()
                    trailingPos = ch.position

                    if (direct) {
                        directGesture.move(
                            ch.position.x - down.position.x,
                            ch.position.y - down.position.y,
                        )
                        if (directGesture.phase == DirectTouchGesture.Phase.Dragging) {
                            directTaps.cancel()
                            if (!dragging) {
                                beginDrag()
                            }
                            if (dragging) {
                                touchpadAbsolute(
                                    session, paneRef, ovW, ovH, vx, vy, ch.position, tap = false,
                                )
                            }
                        } else if (directGesture.phase == DirectTouchGesture.Phase.Panning &&
                            allowSingle
                        ) {
                            directTaps.cancel()
                            val next = InteractionGeometry.translatedPan(
                                paper = touchpadCanvasRect(paneRef, session, ovW, ovH),
                                scale = startZoom,
                                start = startPan,
                                dx = ch.position.x - down.position.x,
                                dy = ch.position.y - down.position.y,
                            )
                            session.panX = next.x
                            session.panY = next.y
                        }
                        if (ch.uptimeMillis - down.uptimeMillis > 450L &&
                            directGesture.hold()
                        ) {
                            directTaps.cancel()
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        }
                    } else {
                        // In relative mode, motion is ignored until the finger has travelled 8 px.
                        // A down within 500 ms of the last tap, or drag lock, turns that movement
                        // into a left-button drag.
                        if (dragging || singleMove > 8f) {
                            if ((isSecondTap || dragLock.value) && !dragging) {
                                beginDrag()
                            }
                            acc[0] += moved.x * sens
                            acc[1] += moved.y * sens
                        }
                    }
                    lastPos = ch.position
                } else if (maxPointers >= 2) {
                    totalMove += event.changes.sumOf {
                        (it.position - it.previousPosition).getDistance().toDouble()
                    }.toFloat()
                }
                pressed.forEach { it.consume() }
                continue
            }

            // Reached on the frame with no pressed pointers; this records the lifted finger's
            // final position before the loop exits.
            if (maxPointers == 1) {
                val ch = event.changes.firstOrNull { it.id == down.id }
                if (ch != null) {
                    singleMove += (ch.position - lastPos).getDistance()
                    trailingPos = ch.position
                    if (direct) {
                        directGesture.move(
                            ch.position.x - down.position.x,
                            ch.position.y - down.position.y,
                        )
                    }
                    if (direct &&
                        ch.uptimeMillis - down.uptimeMillis > 450L &&
                        directGesture.hold()
                    ) {
                        directTaps.cancel()
                    }
                    if (direct &&
                        directGesture.phase == DirectTouchGesture.Phase.Panning &&
                        allowSingle
                    ) {
                        val next = InteractionGeometry.translatedPan(
                            paper = touchpadCanvasRect(paneRef, session, ovW, ovH),
                            scale = startZoom,
                            start = startPan,
                            dx = ch.position.x - down.position.x,
                            dy = ch.position.y - down.position.y,
                        )
                        session.panX = next.x
                        session.panY = next.y
                    }
                    trailingT = ch.uptimeMillis
                }
            }
            if (maxPointers >= 2) {
                val frameMove = event.changes.sumOf {
                    (it.position - it.previousPosition).getDistance().toDouble()
                }.toFloat()
                totalMove += frameMove
                // Total travel of all fingers past touch slop rules out any tap.
                if (totalMove >= viewConfiguration.touchSlop) safety.suppressTap()
                val gesture = twoGesture
                // Re-checks the release frame with final positions, so a pinch or scroll
                // recognised only at lift still blocks the tap.
                if (maxPointers == 2 && event.changes.size == 2 && gesture != null) {
                    val mid = (event.changes[0].position + event.changes[1].position) / 2f
                    val dist = (event.changes[0].position - event.changes[1].position).getDistance()
                    val latestT = event.changes.maxOf { it.uptimeMillis }
                    if (gesture.update(
                            distance = dist,
                            moveX = mid.x - twoLastMid.x,
                            moveY = mid.y - twoLastMid.y,
                            elapsedMs = latestT - twoDownT,
                        ) != TwoFingerGesture.Intent.Pending
                    ) {
                        safety.suppressTap()
                    }
                }
            }
            break
        }

        // Applies leftover relative motion before the release is handled.
        if (!direct && maxPointers == 1) {
            touchpadFlushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
        }
        if (direct) {
            if (dragging) {
                touchpadAbsolute(session, paneRef, ovW, ovH, vx, vy, trailingPos, tap = false)
                session.sendMouseBtn("left", false)
            } else if (safety.mayTap) {
                // The button comes from the release classification; a null button sends nothing
                // and resets the tap sequence.
                val button = when (directGesture.release()) {
                    DirectTouchGesture.Release.LeftClick -> "left"
                    DirectTouchGesture.Release.RightClick -> "right"
                    else -> null
                }
                // A right click lands where the finger first went down.
                val at = if (button == "right") down.position else trailingPos
                var point = InteractionGeometry.point(
                    touchpadCanvasRect(paneRef, session, ovW, ovH),
                    at.x,
                    at.y,
                    session.renderZoom,
                    CanvasPan(session.panX, session.panY),
                )
                if (button != null && point != null) {
                    if (button == "left") {
                        // directTaps may return a different point, which then replaces the
                        // computed one.
                        point = directTaps.tap(trailingT, at.x, at.y, point)
                    } else {
                        directTaps.cancel()
                    }
                    vx.floatValue = point.x
                    vy.floatValue = point.y
                    session.sendMouseMove(vx.floatValue, vy.floatValue)
                    session.sendMouseBtn(button, true)
                    session.sendMouseBtn(button, false)
                } else {
                    directTaps.cancel()
                }
            } else {
                directTaps.cancel()
            }
            lastTapUpMs.element = 0L
        } else if (dragging) {
            touchpadFlushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
            session.sendMouseMove(vx.floatValue, vy.floatValue)
            session.sendMouseBtn("left", false)
            lastTapUpMs.element = 0L
        } else if (maxPointers >= 2) {
            // A two-finger tap right-clicks at the current cursor, unless this gesture already
            // switched desktops.
            if (!threeFingerSwitchFired && safety.maySecondaryTap(session.pointerMode, totalMove)) {
                session.sendMouseMove(vx.floatValue, vy.floatValue)
                session.sendMouseBtn("right", true)
                session.sendMouseBtn("right", false)
            }
            lastTapUpMs.element = 0L
        } else if (safety.mayTap && singleMove < 10f) {
            touchpadFlushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
            session.sendMouseMove(vx.floatValue, vy.floatValue)
            session.sendMouseBtn("left", true)
            session.sendMouseBtn("left", false)
            // Arms the double-tap window for the next down.
            lastTapUpMs.element = trailingT
        } else {
            lastTapUpMs.element = 0L
        }
    } finally {
        acc[0] = 0f
        acc[1] = 0f
        safety.cancel()
        session.releaseInput()
    }
}
