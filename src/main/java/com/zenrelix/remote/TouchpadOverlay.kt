/*
 * Turns touches on a remote-desktop video pane into mouse, wheel and key events on a
 * RemoteSession, and draws a cursor glyph, a movable toolbar, a settings sheet and an on-screen
 * keyboard. TouchpadOverlay keeps a normalized virtual cursor in vx/vy. In touchpad mode, finger
 * motion collects in acc and flushMotion applies it every 33 ms and at gesture ends, edge-panning
 * a zoomed view; in direct mode, absolute maps each touch to a desktop point through vidRect and
 * the session's zoom and pan. Changes of surface, layout, window focus, mode or interaction epoch
 * cancel input in progress, and each gesture ends by releasing held input. KeyboardPanel latches
 * modifiers and sends keys through typeLabel and sendVk, which wrap each key in modifier presses
 * and then clear the latches.
 */
package com.zenrelix.remote

import android.os.SystemClock
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Key codes for the latched modifiers. sendVk presses them in the order Ctrl, Alt, Win, Shift and
 * releases them in reverse, and KeyboardPanel hands them to HeldModifier.
 */
private const val VK_CTRL = 0x11
private const val VK_ALT = 0x12   // VK_MENU
private const val VK_SHIFT = 0x10

// Tint for a tool icon.
internal val ToolTint = Color(0xFFE6E6EA)
// "Active" tint — used when a sticky modifier (Ctrl/Alt) is armed.
private val ToolTintActive = Color(0xFFFFFFFF)
/**
 * Fixed tint of the end-session tool; Tool uses a given tint in place of its active or idle tint.
 */
private val DangerTint = Color(0xFFFF6B6B)
/**
 * Background of a Tool whose active flag is set, such as drag lock while on or the window tool
 * while a focus window is set.
 */
private val ToolActiveBg = Color(0xFF2D6CDF)

// char → (VK, needsShift) table.
private val symMap: Map<String, Pair<Int, Boolean>> = buildMap {
    // Indexed by digit: shiftDigits[d] is the Shift symbol that shares digit d's key code.
    val shiftDigits = arrayOf(')', '!', '@', '#', '$', '%', '^', '&', '*', '(')
    // Each digit d maps to 0x30 + d without Shift, and shiftDigits[d] maps to the same code with
    // Shift. For d = 1 that gives "1" → (0x31, false) and "!" → (0x31, true).
    for (d in 0..9) { val vk = 0x30 + d; put(d.toString(), vk to false); put(shiftDigits[d].toString(), vk to true) }
    // Lowercase letters map to 0x41 plus their offset without Shift, and uppercase letters map to
    // the same code with Shift, so 'c' → (0x43, false) and 'C' → (0x43, true). KeyboardPanel sends
    // only lowercase labels and relies on the latched Shift.
    for (c in 'A'..'Z') {
        val vk = 0x41 + (c - 'A'); put(c.lowercaseChar().toString(), vk to false); put(c.toString(), vk to true)
    }
    // Each line pairs the unshifted and shifted character on one code, so both give the same key
    // and only the Shift flag differs.
    put("`", 0xC0 to false); put("~", 0xC0 to true)
    put("-", 0xBD to false); put("_", 0xBD to true)
    put("=", 0xBB to false); put("+", 0xBB to true)
    put("[", 0xDB to false); put("{", 0xDB to true)
    put("]", 0xDD to false); put("}", 0xDD to true)
    put("\\", 0xDC to false); put("|", 0xDC to true)
    put(";", 0xBA to false); put(":", 0xBA to true)
    put("'", 0xDE to false); put("\"", 0xDE to true)
    put(",", 0xBC to false); put("<", 0xBC to true)
    put(".", 0xBE to false); put(">", 0xBE to true)
    put("/", 0xBF to false); put("?", 0xBF to true)
    // Space has only an unshifted entry. The panel's named token "space" misses this map and
    // reaches vkFor instead.
    put(" ", 0x20 to false)
}

// Edge-panning during drag: when the finger nears a screen edge the view
// drifts that way; otherwise it stays put. At zoom 1 or below the view is
// centered instead.
private fun edgePan(cur: Float, pan: Float, z: Float): Float {
    // Example at z = 1: (1 − 1/1) / 2 = 0. The 0.05 floor keeps the division finite for a zero or
    // negative zoom.
    if (z <= 1.001f) return (1f - 1f / z.coerceAtLeast(0.05f)) / 2f
    // vis is the visible share of the desktop on one axis, and zone is the edge band (22 % of it)
    // that starts drifting.
    val vis = 1f / z
    val zone = 0.22f * vis
    // maxP is the largest pan that keeps the view inside the desktop; it is never negative.
    val maxP = (1f - vis).coerceAtLeast(0f)
    // Worked example at z = 2: vis = 0.5, zone = 0.11, maxP = 0.5. With pan 0.25 and cursor 0.30,
    // the cursor is below pan + zone = 0.36, so the pan becomes 0.30 − 0.11 = 0.19, keeping the
    // cursor 0.11 inside the left edge. With cursor 0.50 neither band is hit and the pan stays
    // 0.25.
    return when {
        cur < pan + zone -> (cur - zone).coerceIn(0f, maxP)
        cur > pan + vis - zone -> (cur - vis + zone).coerceIn(0f, maxP)
        else -> pan.coerceIn(0f, maxP)
    }
}

/**
 * Composes the control surface for one session: a full-size gesture layer, the cursor glyph, the
 * toolbar, and an optional settings sheet, floating mouse buttons and floating keyboard. videoPane
 * and toolPane are rectangles in overlay pixels. A null videoPane makes the whole overlay the
 * video area, and a null toolPane lets the toolbar use the whole overlay. Remote input is sent
 * through session; the on* callbacks only let the host open other panels.
 */
@Composable
fun TouchpadOverlay(
    session: RemoteSession,
    modifier: Modifier,
    videoPane: IntRect? = null,
    toolPane: IntRect? = null,
    dockKeyboard: Boolean = false,
    dockedKeyboardHeight: Int = 0,
    comboVisible: Boolean = false,
    onToggleCombo: () -> Unit = {},
    imeVisible: Boolean = false,
    onToggleIme: () -> Unit = {},
    onOpenWindows: () -> Unit = {},
    onDisplayOptions: () -> Unit = {},
    onFiles: () -> Unit = {},
    onConsole: () -> Unit = {},
    onInvite: (() -> Unit)? = null,
    mouseButtons: Boolean = false,
    onToggleMouseButtons: () -> Unit = {},
    onBack: () -> Unit = {}
) {
    val keyboardMenu = remember { mutableStateOf(false) }   // keyboard dropdown on the toolbar
    val settingsMenu = remember { mutableStateOf(false) }   // remote-settings sheet
    // Virtual cursor position, normalized to the remote desktop.
    val vx = remember { mutableFloatStateOf(0.5f) }
    val vy = remember { mutableFloatStateOf(0.5f) }
    // Overlay size in px, never below 1.
    val ovW = remember { mutableIntStateOf(1) }
    val ovH = remember { mutableIntStateOf(1) }
    // Touchpad motion accumulated between flushes.
    val acc = remember { floatArrayOf(0f, 0f) }
    // Keyed on the pointer mode and interaction epoch, so drag lock turns off whenever either
    // changes or a new session arrives.
    val dragLock = remember(session, session.pointerMode, session.interactionEpoch) { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    val configuration = LocalConfiguration.current
    // sideRail selects the landscape layout: the toolbar becomes a vertical rail, it uses separate
    // toolbar anchors, and the typing viewport applies.
    val sideRail = AdaptiveWorkspace.sideRail(configuration.screenWidthDp, configuration.screenHeightDp)
    val density = LocalDensity.current
    val view = LocalView.current
    // Toolbar anchor fractions, kept separately for the side-rail and the top-bar layout.
    val landscapeX = remember(session) { mutableFloatStateOf(1.0f) }
    val landscapeY = remember(session) { mutableFloatStateOf(0.12f) }
    val portraitX = remember(session) { mutableFloatStateOf(0.5f) }
    val portraitY = remember(session) { mutableFloatStateOf(0.0f) }
    // Measured toolbar size in px.
    val barW = remember { mutableIntStateOf(0) }
    val barH = remember { mutableIntStateOf(0) }
    // Height of the floating (undocked) keyboard panel in px.
    val floatingKeyboardH = remember { mutableIntStateOf(0) }
    // Live video pane for coroutines that outlive a composition.
    val paneRef = rememberUpdatedState(videoPane)

    // Without this, a hidden or docked panel would keep its last measured height, because
    // onSizeChanged no longer runs. The toolbar bottom and the typing viewport would then stay
    // shrunk.
    LaunchedEffect(comboVisible, dockKeyboard) {
        if (!comboVisible || dockKeyboard) floatingKeyboardH.intValue = 0
    }

    // A change of the displayed surface or layout ends any interaction in progress.
    LaunchedEffect(videoPane, sideRail, session.focusId, session.monitorIndex, session.remoteW, session.remoteH) {
        // Also runs once when the overlay first composes, as every LaunchedEffect does on entry.
        session.cancelInteraction()
    }
    DisposableEffect(session, view) {
        // Only focus loss acts: pending touchpad motion is dropped so the flush loop does not send
        // it later, and cancelInteraction ends what is in progress.
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (!hasFocus) {
                acc[0] = 0f; acc[1] = 0f
                session.cancelInteraction()
            }
        }
        // Registered on the view's tree observer. The effect restarts with a fresh listener when
        // the session or view changes.
        view.viewTreeObserver.addOnWindowFocusChangeListener(listener)
        // Leaving composition removes the listener and releases held input, as focus loss does.
        WindowFocusDisposable(view, listener, session)
    }

    // Clear the accumulated motion when the mode or interaction changes.
    LaunchedEffect(session.pointerMode, session.interactionEpoch) {
        // Without this, the flush loop would apply motion gathered under the old mode or
        // interaction.
        acc[0] = 0f; acc[1] = 0f
    }

    // Pan/zoom saved before the typing viewport took over, and the point it stays centered on.
    val typingSaved = remember(session) { mutableStateOf<FloatArray?>(null) }
    val typingAnchor = remember(session) { mutableStateOf(NormalizedPoint(0.5f, 0.5f)) }

    // While a keyboard is shown in the side-rail layout, zoom in and center the viewport on the
    // cursor in the area the keyboard leaves free. When it goes away, restore the original pan/zoom.
    LaunchedEffect(imeVisible, comboVisible, sideRail, ovW.intValue, ovH.intValue, videoPane, floatingKeyboardH.intValue, session.remoteW, session.remoteH) {
        // Acts only once the overlay has a measured size (ovW and ovH start at 1), so a pass
        // before layout does nothing.
        if ((imeVisible || comboVisible) && sideRail && ovW.intValue > 1 && ovH.intValue > 1) {
            // The pre-typing pan, zoom and anchor are captured once per typing session. Later
            // runs, such as after a keyboard resize, reuse them, so the anchor stays where the
            // cursor was when typing began.
            if (typingSaved.value == null) {
                typingSaved.value = floatArrayOf(session.zoom, session.panX, session.panY)
                typingAnchor.value = NormalizedPoint(vx.floatValue, vy.floatValue)
            }
            val vp = vidRect(paneRef, session, ovW, ovH)
            val desktopZoom = session.renderZoomFor(1.0f)
            // typingZoom receives the remote width, the letterboxed video width, the display
            // density, the render zoom at zoom 1 and the saved zoom. Its result becomes the
            // session zoom while typing.
            session.zoom = InteractionGeometry.typingZoom(session.remoteW, vp[2], density.density, desktopZoom, typingSaved.value!![0])
            // Read after setting zoom, so the pan below uses the render zoom of the new zoom
            // level.
            val currentZoom = session.renderZoom
            // The horizontal target is the middle of the video pane, or of the overlay when there
            // is no pane.
            val paneCenterX = if (videoPane != null) videoPane.left + videoPane.width / 2f else ovW.intValue / 2f
            // Only the floating panel's height is taken off the pane; a docked keyboard is not
            // counted here.
            val keyboardCover = if (comboVisible && !dockKeyboard) floatingKeyboardH.intValue else 0
            // The vertical target is the middle of the pane's uncovered part, which is at least 1
            // px tall. Example: pane top 0, height 1000, floating keyboard 400 → target y = 300.
            val paneCenterY = if (videoPane != null) videoPane.top + (videoPane.height - keyboardCover).coerceAtLeast(1) / 2f
            else (ovH.intValue - keyboardCover).coerceAtLeast(1) / 2f
            // Solves the cursor mapping px = vp[0] + vp[2]·zoom·(x − pan) for the pan that puts
            // the anchor on the target. Example: vp = [0, 0, 1000, 500], render zoom 2, anchor x
            // 0.6, target 500 px → panX = 0.6 − 500 / 2000 = 0.35. clampPan then keeps the result
            // in range.
            session.panX = InteractionGeometry.clampPan(typingAnchor.value.x - (paneCenterX - vp[0]) / (vp[2] * currentZoom), currentZoom)
            session.panY = InteractionGeometry.clampPan(typingAnchor.value.y - (paneCenterY - vp[1]) / (vp[3] * currentZoom), currentZoom)
        } else if ((!imeVisible && !comboVisible) || !sideRail) {
            typingSaved.value?.let { saved ->
                session.zoom = saved[0]; session.panX = saved[1]; session.panY = saved[2]
            }
            // Clearing the saved state lets the next keyboard capture a fresh pan and zoom.
            typingSaved.value = null
        }
    }

    // Batch touch movement: accumulated motion is flushed every 33 ms.
    LaunchedEffect(session, session.pointerMode) {
        // Runs until a new session or mode cancels the effect. In direct mode it only idles, since
        // only touchpad mode fills acc.
        while (true) {
            delay(33)
            if (session.pointerMode == PointerMode.Touchpad) flushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
        }
    }

    Box(
        modifier = modifier.fillMaxSize().onSizeChanged {
            // Cancels only on a real resize after the first measurement; the initial 1×1 values
            // mean the overlay is not yet measured.
            if (ovW.intValue > 1 && ovH.intValue > 1 && (ovW.intValue != it.width || ovH.intValue != it.height)) {
                session.cancelInteraction()
            }
            // Kept at 1 or more so later divisions by the overlay size never hit zero.
            ovW.intValue = it.width.coerceAtLeast(1)
            ovH.intValue = it.height.coerceAtLeast(1)
        }
    ) {
        Box(
            Modifier.fillMaxSize().pointerInput(session, session.pointerMode, session.interactionEpoch) {
                // Lives across gestures in this handler. It holds the up time of the last touchpad
                // single tap, or 0 after any other ending. A down within 500 ms of it makes a
                // tap-and-drag.
                var lastTapUpMs = 0L
                // The tap-sequence tolerance is the larger of the system touch slop and 24 dp.
                val directTaps = DirectTapSequence(max(viewConfiguration.touchSlop, 24.dp.toPx()))
                // Multiplier from finger pixels to cursor pixels in touchpad mode.
                val sens = 1.5f
                // A finger still down from before this handler started must lift first.
                awaitPointerEventScope {
                    // Without this wait, a finger lifted after a handler restart would end as a
                    // phantom tap. The handler starts on the first event, so a fresh down is the
                    // start of a gesture, not a finger from before.
                    while (currentEvent.changes.any { it.pressed && it.previousPressed }) awaitPointerEvent()
                }
                awaitEachGesture {
                    // requireUnconsumed = false lets a down that something else already consumed
                    // still start a gesture here.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // The mode is read once per gesture; a mode change restarts the handler
                    // anyway.
                    val direct = session.pointerMode == PointerMode.Direct
                    // In direct mode a single pointer may only act when the first touch lands on the canvas.
                    val allowSingle = !(
                        direct &&
                            !absolute(
                                session,
                                paneRef,
                                ovW,
                                ovH,
                                vx,
                                vy,
                                down.position,
                                withSend = true,
                            )
                        )
                    // GestureSafety is told whether the start was valid and, frame by frame, the
                    // pointer count, pinches and tap suppression. The ending branches consult its
                    // mayTap, mayUseSinglePointer and maySecondaryTap.
                    val safety = GestureSafety(validStart = allowSingle)
                    // Suppressed from the start when the first direct touch missed the canvas.
                    val directGesture = DirectTouchGesture(viewConfiguration.touchSlop).also {
                        if (!allowSingle) it.suppress()
                    }
                    // Pan and render zoom at touch-down. One-finger panning in direct mode
                    // measures from these, so the whole drag so far is applied as one offset.
                    val startPan = CanvasPan(session.panX, session.panY)
                    val startZoom = session.renderZoom
                    // Example: last tap up at 10 000 ms, this down at 10 300 ms → 300 < 500, so
                    // moving after this down begins a drag in touchpad mode.
                    val isSecondTap = down.uptimeMillis - lastTapUpMs < 500L
                    var dragging = false

                    // maxPointers only grows, and it decides which ending branch applies.
                    // totalMove collects multi-finger travel for the secondary tap; singleMove
                    // collects the one-finger path length in px.
                    var maxPointers = 1
                    var totalMove = 0f
                    var singleMove = 0f
                    var lastPos = down.position
                    // trailingPos and trailingT follow the latest finger position and time, which
                    // are used for release points and tap timing.
                    var trailingPos = down.position
                    var trailingT = down.uptimeMillis

                    // A pinchDist0 of 0 means the two-finger state is not yet set up; it is set on
                    // the first two-finger frame.
                    var pinchDist0 = 0f
                    // NaN means the three-finger starting centroid has not been recorded yet.
                    var threeStartX = Float.NaN
                    var threeStartY = Float.NaN
                    var twoGesture: TwoFingerGesture? = null
                    var twoRefZoom = 1f
                    var twoRefCursorZoom = 1f
                    var twoStartPan = CanvasPan(0f, 0f)
                    var twoDownT = 0L
                    var twoStartMid = Offset.Zero
                    var prevMid: Offset? = null
                    // scrollRx and scrollRy hold the finger travel already turned into wheel
                    // steps, so truncation remainders carry into the next frame.
                    var scrollAbsolute = false
                    var scrollRx = 0f
                    var scrollRy = 0f
                    // Armed on the first three-finger frame; fires at most once per gesture.
                    var threeFingerSwitchFired = false

                    // Starts a left-button drag at most once per gesture, and only for a gesture
                    // that has stayed single-finger with a valid start.
                    fun beginDrag() {
                        if (dragging || !allowSingle || maxPointers != 1) return
                        if (direct) {
                            // Re-maps the first touch point; a point off the canvas gives no drag.
                            if (!absolute(session, paneRef, ovW, ovH, vx, vy, down.position, withSend = true)) return
                        } else {
                            // Applies pending touchpad motion first, so the button goes down where
                            // the cursor now is.
                            flushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
                        }
                        dragging = true
                        session.sendMouseMove(vx.floatValue, vy.floatValue)
                        session.sendMouseBtn("left", true)
                        if (!direct) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    }

                    try {
                        while (true) {
                            // The 60 ms timeout wakes the loop when no events arrive, so a finger
                            // held still can still become a long press.
                            val event = withTimeoutOrNull(60) { awaitPointerEvent() }

                            if (event == null) {
                                // A long press is a single finger down for more than 450 ms. In
                                // direct mode hold() decides; in touchpad mode, a finger that
                                // moved under 14 px starts a drag.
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
                            // Runs only on the frame a second finger joins, because maxPointers is
                            // raised just after. Any drag is released, pending motion is dropped,
                            // and tap-and-drag is disarmed, so the gesture continues as
                            // multi-finger.
                            if (pressed.size >= 2 && maxPointers == 1) {
                                if (dragging) session.sendMouseBtn("left", false)
                                dragging = false
                                acc[0] = 0f
                                acc[1] = 0f
                                lastTapUpMs = 0L
                                directGesture.suppress()
                                directTaps.cancel()
                            }

                            maxPointers = maxOf(maxPointers, pressed.size)
                            safety.observe(pressed.size)
                            pressed.firstOrNull()?.let { trailingT = it.uptimeMillis }

                            // ── 3‑finger horizontal swipe → desktop switch ─────────────
                            if (pressed.isNotEmpty()) {
                                // Uses the centroid of the first three pressed fingers; any extra
                                // fingers are ignored.
                                if (pressed.size >= 3) {
                                    val n = 3f
                                    val mx = pressed.take(3).sumOf { it.position.x.toDouble() }.toFloat() / n
                                    val my = pressed.take(3).sumOf { it.position.y.toDouble() }.toFloat() / n
                                    if (threeStartX.isNaN()) {
                                        threeStartX = mx
                                        threeStartY = my
                                    } else {
                                        val dx = mx - threeStartX
                                        // Fires once, on a centroid move over 70 px that is more
                                        // horizontal than vertical. Example: start x 300, now x
                                        // 380, y change 20 → dx 80 > 70 and 80 > 20, so
                                        // switchDesktop(right = true).
                                        if (!threeFingerSwitchFired &&
                                            abs(dx) > 70f && abs(dx) > abs(my - threeStartY)
                                        ) {
                                            session.switchDesktop(right = dx > 0f)
                                            threeFingerSwitchFired = true
                                        }
                                    }
                                } else if (pressed.size == 2 && maxPointers == 2) {
                                    // Only gestures that never had three fingers get here, because
                                    // maxPointers == 2 is required.
                                    val mid = (pressed[0].position + pressed[1].position) / 2f
                                    val dist = (pressed[0].position - pressed[1].position).getDistance()
                                    if (pinchDist0 == 0f) {
                                        // The floor of 1 keeps the ratio below from dividing by
                                        // zero when both fingers land on one point.
                                        pinchDist0 = maxOf(dist, 1f)
                                        twoRefZoom = session.zoom
                                        twoRefCursorZoom = session.renderZoom
                                        twoStartPan = CanvasPan(session.panX, session.panY)
                                        twoDownT = trailingT
                                        twoGesture = TwoFingerGesture(pinchDist0, viewConfiguration.touchSlop)
                                        twoStartMid = mid
                                    }
                                    // Span ratio against the first two-finger frame; for example,
                                    // 200 px growing to 300 px gives 1.5.
                                    val ratio = dist / pinchDist0

                                    // Midpoint travel is added to totalMove from the second
                                    // two-finger frame on.
                                    prevMid?.let { totalMove += (mid - it).getDistance() }

                                    // twoStartMid is assigned only on the first two-finger frame, so dx/dy
                                    // and the pinch anchor measure total travel since both fingers landed, not
                                    // per-frame deltas.
                                    val gesture = twoGesture!!
                                    when (
                                        gesture.update(
                                            span = dist,
                                            dx = mid.x - twoStartMid.x,
                                            dy = mid.y - twoStartMid.y,
                                            elapsedMs = trailingT - twoDownT,
                                        )
                                    ) {
                                        TwoFingerGesture.Intent.Pinch -> {
                                            safety.pinch()
                                            // Zoom follows the span ratio from the reference zoom,
                                            // clamped to 1..4. Example: reference 1.5 and ratio
                                            // 1.5 → 2.25; ratio 4 → 6, clamped to 4.
                                            val zoomNew = (twoRefZoom * ratio).coerceIn(1f, 4f)
                                            // The pan is recomputed each frame from the start pan,
                                            // start render zoom and start midpoint, together with
                                            // the current midpoint and the render zoom for
                                            // zoomNew. It is not built from the previous frame's
                                            // values.
                                            val pan2 = InteractionGeometry.anchoredPan(
                                                rect = canvasRect(paneRef, session, ovW, ovH),
                                                oldZoom = twoRefCursorZoom,
                                                newZoom = session.renderZoomFor(zoomNew),
                                                pan = twoStartPan,
                                                oldX = twoStartMid.x,
                                                oldY = twoStartMid.y,
                                                newX = mid.x,
                                                newY = mid.y,
                                            )
                                            session.zoom = zoomNew
                                            session.panX = pan2.x
                                            session.panY = pan2.y
                                        }
                                        TwoFingerGesture.Intent.Scroll -> {
                                            safety.suppressTap()
                                            // Decided once per gesture. Touchpad mode always
                                            // scrolls. Direct mode first moves the cursor to the
                                            // starting midpoint and scrolls only if that point
                                            // lies on the canvas, trying again on each Scroll
                                            // frame until it does.
                                            if (!scrollAbsolute) {
                                                scrollAbsolute = !direct ||
                                                    absolute(
                                                        session, paneRef, ovW, ovH, vx, vy,
                                                        twoStartMid, withSend = true,
                                                    )
                                            }
                                            if (scrollAbsolute) {
                                                // Wheel units are the travel not yet sent, times
                                                // 1.2, truncated toward zero and negated. Example
                                                // from zero: travel 10 px → 12 → wheel −12, and the
                                                // sent amount becomes 10. Travel 10.5 → 0.6 → 0, so
                                                // nothing is sent. Travel 11 → 1.2 → −1.
                                                val sx = (mid.x - twoStartMid.x - scrollRx) * 1.2f
                                                val sy = (mid.y - twoStartMid.y - scrollRy) * 1.2f
                                                val ix = (-sx).toInt()
                                                val iy = (-sy).toInt()
                                                if (ix != 0 || iy != 0) {
                                                    session.sendWheel(ix, iy)
                                                    // Subtracting the sent steps divided by 1.2 adds the
                                                    // travel those steps covered to the sent amount.
                                                    scrollRx -= ix / 1.2f
                                                    scrollRy -= iy / 1.2f
                                                }
                                            }
                                        }
                                        else -> Unit
                                    }
                                    prevMid = mid
                                } else if (pressed.size == 1 && safety.mayUseSinglePointer) {
                                    // Single finger, while GestureSafety still allows
                                    // single-pointer handling.
                                    val ch = pressed[0]
                                    val moved = ch.position - lastPos
                                    // Path length rather than displacement, so a finger that
                                    // wanders and returns still counts as moved.
                                    singleMove += moved.getDistance()
                                    trailingPos = ch.position

                                    if (direct) {
                                        // Direct mode feeds the classifier the offset from the
                                        // first touch, not per-frame steps.
                                        directGesture.move(
                                            ch.position.x - down.position.x,
                                            ch.position.y - down.position.y,
                                        )
                                        // In the Dragging phase, the first such frame presses the
                                        // left button at the first touch; after that, each frame
                                        // moves the cursor to the finger.
                                        if (directGesture.phase == DirectTouchGesture.Phase.Dragging) {
                                            directTaps.cancel()
                                            if (!dragging) {
                                                beginDrag()
                                            }
                                            if (dragging) {
                                                absolute(
                                                    session, paneRef, ovW, ovH, vx, vy, ch.position, withSend = true,
                                                )
                                            }
                                        } else if (directGesture.phase == DirectTouchGesture.Phase.Panning &&
                                            allowSingle
                                        ) {
                                            // In the Panning phase, the view follows the finger
                                            // from the pan and zoom at touch-down.
                                            directTaps.cancel()
                                            val next = InteractionGeometry.translatedPan(
                                                rect = canvasRect(paneRef, session, ovW, ovH),
                                                zoom = startZoom,
                                                start = startPan,
                                                dx = ch.position.x - down.position.x,
                                                dy = ch.position.y - down.position.y,
                                            )
                                            session.panX = next.x
                                            session.panY = next.y
                                        }
                                        // The long-press check also runs on motion frames, because
                                        // the 60 ms timeout fires only when no events arrive.
                                        if (ch.uptimeMillis - down.uptimeMillis > 450L &&
                                            directGesture.hold()
                                        ) {
                                            directTaps.cancel()
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        }
                                    } else {
                                        // Touchpad motion counts once the path exceeds 8 px or a
                                        // drag is running. The first 8 px are not added, so small
                                        // jitter leaves both the cursor and a tap alone.
                                        if (dragging || singleMove > 8f) {
                                            // Tap-then-drag or drag lock turns the first counted
                                            // move into a left-button drag.
                                            if ((isSecondTap || dragLock.value) && !dragging) {
                                                beginDrag()
                                            }
                                            // Scaled motion waits in acc for the 33 ms flush loop
                                            // or the gesture end.
                                            acc[0] += moved.x * sens
                                            acc[1] += moved.y * sens
                                        }
                                    }
                                    lastPos = ch.position
                                } else if (maxPointers >= 2) {
                                    // Other multi-finger frames, such as one finger left after a
                                    // pinch or two left after three, only add travel toward the
                                    // secondary-tap threshold.
                                    totalMove += event.changes.sumOf {
                                        (it.position - it.previousPosition).getDistance().toDouble()
                                    }.toFloat()
                                }
                                // Consumed so nothing beneath handles these pointers. The loop
                                // ends only on a frame with no finger down.
                                pressed.forEach { it.consume() }
                                continue
                            }

                            // Release frame of a single-finger gesture. The up position still
                            // counts toward movement and, in direct mode, toward the classifier,
                            // the hold check and the pan.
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
                                            rect = canvasRect(paneRef, session, ovW, ovH),
                                            zoom = startZoom,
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
                            // Release frame of a multi-finger gesture. Travel past the touch slop,
                            // or any decided two-finger intent, rules out the right-click tap.
                            if (maxPointers >= 2) {
                                val frameMove = event.changes.sumOf {
                                    (it.position - it.previousPosition).getDistance().toDouble()
                                }.toFloat()
                                totalMove += frameMove
                                if (totalMove >= viewConfiguration.touchSlop) safety.suppressTap()
                                val gesture = twoGesture
                                // The final classifier update uses the newest event time of the
                                // two pointers.
                                if (maxPointers == 2 && event.changes.size == 2 && gesture != null) {
                                    val mid = (event.changes[0].position + event.changes[1].position) / 2f
                                    val dist = (event.changes[0].position - event.changes[1].position).getDistance()
                                    val latestT = event.changes.maxOf { it.uptimeMillis }
                                    if (gesture.update(
                                            span = dist,
                                            dx = mid.x - twoStartMid.x,
                                            dy = mid.y - twoStartMid.y,
                                            elapsedMs = latestT - twoDownT,
                                        ) != TwoFingerGesture.Intent.Pending
                                    ) {
                                        safety.suppressTap()
                                    }
                                }
                            }
                            break
                        }

                        // Pending touchpad motion is applied before choosing the ending, so clicks
                        // and releases go to the up-to-date cursor.
                        if (!direct && maxPointers == 1) {
                            flushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
                        }
                        // Direct mode always ends with lastTapUpMs at 0; its taps are tracked by
                        // directTaps instead.
                        if (direct) {
                            if (dragging) {
                                // A drag ends at the last finger position before the button is
                                // released.
                                absolute(session, paneRef, ovW, ovH, vx, vy, trailingPos, withSend = true)
                                session.sendMouseBtn("left", false)
                            } else if (safety.mayTap) {
                                // release() gives the tap kind; anything other than LeftClick or
                                // RightClick sends no click.
                                val button = when (directGesture.release()) {
                                    DirectTouchGesture.Release.LeftClick -> "left"
                                    DirectTouchGesture.Release.RightClick -> "right"
                                    else -> null
                                }
                                // A right click lands where the finger first went down.
                                val at = if (button == "right") down.position else trailingPos
                                // point is null when the spot is off the canvas, and then no click
                                // is sent.
                                var point = InteractionGeometry.point(
                                    canvasRect(paneRef, session, ovW, ovH),
                                    at.x,
                                    at.y,
                                    session.renderZoom,
                                    CanvasPan(session.panX, session.panY),
                                )
                                if (button != null && point != null) {
                                    if (button == "left") {
                                        // The tap sequence receives the tap time, the screen
                                        // position and the mapped point, and its result is the
                                        // point that gets clicked.
                                        point = directTaps.tap(trailingT, at.x, at.y, point)
                                    } else {
                                        directTaps.cancel()
                                    }
                                    vx.floatValue = point.x
                                    vy.floatValue = point.y
                                    // Each click moves the cursor first, then sends the press and
                                    // release back to back.
                                    session.sendMouseMove(vx.floatValue, vy.floatValue)
                                    session.sendMouseBtn(button, true)
                                    session.sendMouseBtn(button, false)
                                } else {
                                    directTaps.cancel()
                                }
                            } else {
                                directTaps.cancel()
                            }
                            lastTapUpMs = 0L
                        } else if (dragging) {
                            // Touchpad drag end: flush the last motion, move the cursor, then
                            // release the button.
                            flushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
                            session.sendMouseMove(vx.floatValue, vy.floatValue)
                            session.sendMouseBtn("left", false)
                            lastTapUpMs = 0L
                        } else if (maxPointers >= 2) {
                            // A tap with two or more fingers sends a right click at the current
                            // cursor. It is skipped if a desktop switch fired, or if GestureSafety
                            // rejects it given the mode and travel.
                            if (!threeFingerSwitchFired && safety.maySecondaryTap(session.pointerMode, totalMove)) {
                                session.sendMouseMove(vx.floatValue, vy.floatValue)
                                session.sendMouseBtn("right", true)
                                session.sendMouseBtn("right", false)
                            }
                            lastTapUpMs = 0L
                        } else if (safety.mayTap && singleMove < 10f) {
                            // Single-finger tap with under 10 px of path: a left click at the
                            // cursor. Its up time arms tap-and-drag for the next 500 ms.
                            flushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
                            session.sendMouseMove(vx.floatValue, vy.floatValue)
                            session.sendMouseBtn("left", true)
                            session.sendMouseBtn("left", false)
                            lastTapUpMs = trailingT
                        } else {
                            lastTapUpMs = 0L
                        }
                    } finally {
                        // Runs on every ending, including cancellation when the handler restarts,
                        // so no stale motion, gesture state or held input outlives the gesture.
                        acc[0] = 0f
                        acc[1] = 0f
                        safety.cancel()
                        session.releaseInput()
                    }
                }
            }
        )

        // Cursor glyph: the local virtual cursor while controlling, otherwise the remote one.
        val controlling = session.mode == "control" && session.hasControl
        val remoteCursor = session.remoteCursor
        if (CursorDisplayPolicy.draws(session.cursorConfirmed, session.cursorHidden, controlling, remoteCursor != null, session.pointerMode)) {
            val cx = if (controlling) vx.floatValue else remoteCursor!!.xn
            val cy = if (controlling) vy.floatValue else remoteCursor!!.yn
            val vp = vidRect(paneRef, session, ovW, ovH)
            val zoom = session.renderZoom
            // The same mapping the typing viewport solves for its pan. Example: vp = [100, 0, 800,
            // 450], render zoom 2, cx 0.5, panX 0.25 → px = 100 + 1600 × 0.25 = 500.
            val px = vp[0] + vp[2] * zoom * (cx - session.panX)
            val py = vp[1] + zoom * vp[3] * (cy - session.panY)
            // The glyph is drawn only while its point lies inside the letterboxed video rect, so a
            // point zoomed or panned out of view hides it.
            if (px in vp[0]..(vp[0] + vp[2]) && py in vp[1]..(vp[1] + vp[3])) {
                CursorGlyph(
                    session.cursorShapeID,
                    Modifier.offset { IntOffset(px.roundToInt(), py.roundToInt()) }.size(7.dp, 11.dp)
                )
            }
        }

        // Area the toolbar may occupy: the tool pane inside the overlay, above any keyboard.
        val edge = if (sideRail) 0f else with(density) { 6.dp.toPx() }
        // The top-bar layout keeps a 6 dp margin; the side rail sits flush against the edges.
        val left = max(0f, (toolPane?.left ?: 0).toFloat()) + edge
        val top = max(0f, (toolPane?.top ?: 0).toFloat()) + edge
        val right = min(ovW.intValue.toFloat(), (toolPane?.right ?: ovW.intValue).toFloat()) - edge
        // The bottom is whichever is higher on screen: the top of the floating keyboard, or the
        // tool pane bottom minus the docked keyboard height. Example: overlay 2000 px, floating
        // panel 600, no tool pane, margin 15 px → min(1400, 2000) − 15 = 1385.
        val bottom = min(
            (ovH.intValue - floatingKeyboardH.intValue).toFloat(),
            (toolPane?.bottom ?: ovH.intValue).toFloat() - dockedKeyboardHeight
        ) - edge
        // Width and height are at least 1, so a very small area still yields a valid rect.
        val safeTools = CanvasRect(left, top, (right - left).coerceAtLeast(1f), (bottom - top).coerceAtLeast(1f))

        // Tool content shared by both layouts; the caller wraps it in a Column or a Row.
        val controls: @Composable () -> Unit = {
            Text(
                text = if (session.latencyMs >= 0L) "${session.latencyMs}ms" else "连接中",
                color = Color(0xFFB0B0B5),
                fontSize = 9.sp
            )
            // Drag handle to move the toolbar (top-bar layout only).
            if (!sideRail) {
                // The pointerInput keys restart the drag handler when the free area or the toolbar
                // size changes, so drags use the current bounds.
                Box(
                    modifier = Modifier.padding(3.dp).size(40.dp).pointerInput(safeTools, barW.intValue, barH.intValue) {
                        // Drag is stored as a 0..1 fraction of the free span, in the anchors of the
                        // current layout.
                        toolbarDragGestures(safeTools, sideRail, barW, barH, landscapeX, portraitX, landscapeY, portraitY)
                    },
                    contentAlignment = Alignment.Center
                ) {
                    ToolGlyph(ToolIcon.DragHandle, ToolTint, Modifier.size(18.dp))
                }
            }
            Tool(ToolIcon.EndSession, false, DangerTint, onBack)
            SymbolTool(
                if (session.muted) AppSymbol.Mute else AppSymbol.Speaker,
                if (session.muted) "取消静音" else "静音远端声音",
                if (session.muted) Color(0xFFFFCA78) else Color.White,
                MuteButtonAction(session)
            )
            if (session.mode == "control") {
                Box {
                    Tool(ToolIcon.Keyboard, false) { keyboardMenu.value = true }
                    DropdownMenu(
                        expanded = keyboardMenu.value,
                        onDismissRequest = { keyboardMenu.value = false },
                        modifier = Modifier.background(Color(0xFF252529))
                    ) {
                        // KeyboardMenuContent receives both keyboard toggles, their visibility
                        // flags, the session and the menu's own open flag.
                        with(KeyboardMenuContent(onToggleCombo, session, onToggleIme, imeVisible, comboVisible, keyboardMenu)) { Content() }
                    }
                }
                // The window tool is highlighted while a focus window is set; tapping it then leaves
                // focus.
                Tool(ToolIcon.FocusWindow, session.focusId != 0L, onClick = FocusOrOpenWindows(session, onOpenWindows))
                // Drag lock turns every touchpad move into a left-button drag.
                if (session.pointerMode == PointerMode.Touchpad) {
                    Tool(ToolIcon.DragLock, dragLock.value) { dragLock.value = !dragLock.value }
                }
            }
            if (session.monitorCount > 1) {
                // Shows the current monitor as a one-based index over the count, such as 2/3 for
                // index 1. It appears only when there is more than one monitor.
                Column(
                    modifier = Modifier.padding(3.dp).size(40.dp).clickable(onClick = CycleMonitorAction(session)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    ToolGlyph(ToolIcon.Monitor, Color.White, Modifier.size(19.dp))
                    Text("${session.monitorIndex + 1}/${session.monitorCount}", color = Color.White, fontSize = 10.sp)
                }
            }
            if (session.mode == "control") {
                SymbolTool(AppSymbol.Terminal, "远端终端") { onConsole() }
                SymbolTool(AppSymbol.Folder, "文件与剪贴板") { onFiles() }
            }
            Tool(ToolIcon.FitScreen, false, onClick = DisplayOptionsAction(onDisplayOptions))
            SymbolTool(AppSymbol.More, "控制设置") { settingsMenu.value = true }
            if (session.controlKnown && session.mode == "control") {
                // Shown once the control state is known; the tool is highlighted while control is
                // held.
                Tool(if (session.hasControl) ToolIcon.ControlHeld else ToolIcon.ControlFree, session.hasControl) { session.toggleControl() }
            }
        }
        // Placement shared by both layouts. The offset lambda reads the position during layout,
        // and the measured toolbar size feeds back into toolbarPosition.
        val controlBar = Modifier
            .align(Alignment.TopStart)
            .offset {
                val position = toolbarPosition(safeTools, sideRail, barW, barH, landscapeX, portraitX, landscapeY, portraitY)
                IntOffset(position.x.roundToInt(), position.y.roundToInt())
            }
            .onSizeChanged { barW.intValue = it.width; barH.intValue = it.height }
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xDD1C1C1E))
        // Side rail: a 72 dp column capped at the free height, scrolling when taller. Top bar: a
        // row capped at the free width, scrolling when wider.
        if (sideRail) {
            Column(
                modifier = controlBar
                    .width(72.dp)
                    .heightIn(max = with(density) { safeTools.height.toDp() })
                    .verticalScroll(rememberScrollState())
                    .padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) { controls() }
        } else {
            Row(
                modifier = controlBar
                    .widthIn(max = with(density) { safeTools.width.toDp() })
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) { controls() }
        }

        if (settingsMenu.value) {
            RemoteSettingsSheet(
                session = session,
                mouseButtons = mouseButtons,
                toggleMouse = onToggleMouseButtons,
                invite = onInvite,
                dismiss = { settingsMenu.value = false }
            )
        }

        // Floating mouse buttons over the video area, only in touchpad mode.
        if (mouseButtons && session.pointerMode == PointerMode.Touchpad) {
            FloatingMouseControls(session, videoPane)
        }

        // Floating keyboard panel when the keyboard is not docked; its height is tracked so the
        // toolbar and typing viewport stay above it.
        if (!dockKeyboard && comboVisible) {
            // At most 720 dp wide, centred at the bottom of the overlay.
            val keyboardModifier = Modifier.align(Alignment.BottomCenter)
                .widthIn(max = 720.dp)
                .fillMaxWidth()
            // The panel's measured height feeds the toolbar bottom and the typing viewport.
            KeyboardPanel(
                session,
                keyboardModifier.onSizeChanged { floatingKeyboardH.intValue = it.height }
            )
        }
    }
}

// Small accessors for Compose state and the geometry that maps touch positions onto the remote display.

private fun readPanelEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writePanelEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDragActive(state: MutableState<Boolean>): Boolean = state.value

private fun writeDragActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPointerX(state: MutableFloatState): Float = state.floatValue

private fun readPointerY(state: MutableFloatState): Float = state.floatValue

private fun writePointerX(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun writePointerY(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readRectWidthFallback(state: MutableIntState): Int = state.intValue

private fun readRectHeightFallback(state: MutableIntState): Int = state.intValue

private fun readMouseHeld(state: MutableState<Boolean>): Boolean = state.value

private fun writeMouseHeld(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToolbarLandscapeX(state: MutableFloatState): Float = state.floatValue

private fun readToolbarLandscapeY(state: MutableFloatState): Float = state.floatValue

private fun readToolbarPortraitX(state: MutableFloatState): Float = state.floatValue

private fun readToolbarPortraitY(state: MutableFloatState): Float = state.floatValue

private fun readToolbarWidth(state: MutableIntState): Int = state.intValue

private fun readToolbarHeight(state: MutableIntState): Int = state.intValue

private fun readHandleSize(state: MutableIntState): Int = state.intValue

private fun readVidRectState(state: MutableState<FloatArray>): FloatArray = state.value

private fun readNormalizedPoint(state: MutableState<NormalizedPoint?>): NormalizedPoint? = state.value

private fun vidRect(
    rectState: State<IntRect?>,
    session: RemoteSession,
    widthFallback: MutableIntState,
    heightFallback: MutableIntState,
): FloatArray {
    // Uses the pane rect, or the whole overlay from (0, 0) when there is no pane; width and height
    // are at least 1.
    val r = rectState.value
    val x0 = r?.left ?: 0
    val y0 = r?.top ?: 0
    val w = (r?.width ?: readRectWidthFallback(widthFallback)).coerceAtLeast(1)
    val h = (r?.height ?: readRectHeightFallback(heightFallback)).coerceAtLeast(1)
    // Stretch fills the whole area; other modes fit the remote aspect inside it.
    if (session.displayMode == DisplayMode.Stretch) {
        return floatArrayOf(x0.toFloat(), y0.toFloat(), w.toFloat(), h.toFloat())
    }
    val vw: Float
    val vh: Float
    if (session.remoteW > 0 && session.remoteH > 0) {
        vw = session.remoteW.toFloat(); vh = session.remoteH.toFloat()
    } else {
        // Until the remote size is known, a 16:9 aspect is used.
        vw = 16f; vh = 9f
    }
    val aspect = vw / vh
    val bw: Float; val bh: Float
    // Content wider than the area fills the width; otherwise it fills the height. Example: area
    // 1000 × 1000 at (0, 0), remote 1920 × 1080 → aspect 1.78 ≥ 1, so the content is 1000 × 562.5
    // placed at y = 218.75.
    if (aspect >= w.toFloat() / h) { bw = w.toFloat(); bh = w / aspect } else { bh = h.toFloat(); bw = h * aspect }
    // Returned as [left, top, width, height] in overlay pixels, centred in the area.
    return floatArrayOf(x0 + (w - bw) / 2f, y0 + (h - bh) / 2f, bw, bh)
}

/**
 * The same letterboxed rect as vidRect, wrapped as a CanvasRect for InteractionGeometry.
 */
private fun canvasRect(
    rectState: State<IntRect?>,
    session: RemoteSession,
    widthFallback: MutableIntState,
    heightFallback: MutableIntState,
): CanvasRect {
    val v = vidRect(rectState, session, widthFallback, heightFallback)
    return CanvasRect(v[0], v[1], v[2], v[3])
}

/**
 * Maps an overlay position to a normalized desktop point using the letterboxed rect, render zoom
 * and pan, and stores it as the virtual cursor. It returns false and leaves the cursor untouched
 * when the point is off the canvas. With withSend set, it also sends the move.
 */
private fun absolute(
    session: RemoteSession,
    rectState: State<IntRect?>,
    widthFallback: MutableIntState,
    heightFallback: MutableIntState,
    pointerX: MutableFloatState,
    pointerY: MutableFloatState,
    o: Offset,
    withSend: Boolean = true,
): Boolean {
    val point = InteractionGeometry.point(
        canvasRect(rectState, session, widthFallback, heightFallback),
        o.x,
        o.y,
        session.renderZoom,
        CanvasPan(session.panX, session.panY),
    ) ?: return false
    writePointerX(pointerX, point.x)
    writePointerY(pointerY, point.y)
    if (withSend) session.sendMouseMove(readPointerX(pointerX), readPointerY(pointerY)); return true
}

/**
 * Turns accumulated finger pixels into a cursor move: the motion is divided by the displayed video
 * size times the render zoom, added to the cursor, and clamped to 0..1. Example: 30 px in x, video
 * width 1000, zoom 1.5 → +0.02. It then sends the move and, above zoom 1.001, edge-pans each axis.
 */
private fun flushMotion(
    acc: FloatArray,
    session: RemoteSession,
    rectState: State<IntRect?>,
    widthFallback: MutableIntState,
    heightFallback: MutableIntState,
    pointerX: MutableFloatState,
    pointerY: MutableFloatState,
) {
    // With nothing pending, no move is sent.
    if (acc[0] == 0f && acc[1] == 0f) return
    val v = vidRect(rectState, session, widthFallback, heightFallback)
    val z = session.renderZoom
    writePointerX(pointerX, (readPointerX(pointerX) + acc[0] / (v[2] * z)).coerceIn(0f, 1f))
    writePointerY(pointerY, (readPointerY(pointerY) + acc[1] / (v[3] * z)).coerceIn(0f, 1f))
    // Cleared here so the same motion is not applied twice.
    acc[0] = 0f; acc[1] = 0f
    session.sendMouseMove(readPointerX(pointerX), readPointerY(pointerY))
    if (z > 1.001f) { session.panX = edgePan(readPointerX(pointerX), session.panX, z); session.panY = edgePan(readPointerY(pointerY), session.panY, z) }
}

/**
 * The side-rail (landscape) layout places the toolbar at its landscape anchor, the top bar at its
 * portrait anchor.
 */
internal fun toolbarPosition(
    rect: CanvasRect,
    landscape: Boolean,
    toolbarWidth: MutableIntState,
    toolbarHeight: MutableIntState,
    landscapeX: MutableFloatState,
    portraitX: MutableFloatState,
    landscapeY: MutableFloatState,
    portraitY: MutableFloatState,
): NormalizedPoint = InteractionGeometry.toolbarPosition(
    rect,
    readToolbarWidth(toolbarWidth).toFloat(),
    readToolbarHeight(toolbarHeight).toFloat(),
    if (landscape) readToolbarLandscapeX(landscapeX) else readToolbarPortraitX(portraitX),
    if (landscape) readToolbarLandscapeY(landscapeY) else readToolbarPortraitY(portraitY),
)

/**
 * On-screen keyboard with a letter and a symbol layout and latched Shift, Ctrl, Alt and Win. A
 * latched modifier applies to the next key tap and is then cleared. HeldModifier receives each
 * modifier's code, latch state and toggle, and keys go out as key-code presses through typeLabel
 * and sendVk.
 */
@Composable
fun KeyboardPanel(session: RemoteSession, modifier: Modifier = Modifier) {
    var sym by remember { mutableStateOf(false) }
    // Each modifier is held as a state object, which typeLabel passes on so sendVk can read and
    // clear it, and as a delegated var for the UI.
    val ctrl = remember { mutableStateOf(false) }
    var ctrlOn by ctrl
    val alt = remember { mutableStateOf(false) }
    var altOn by alt
    val shift = remember { mutableStateOf(false) }
    var shiftOn by shift
    val win = remember { mutableStateOf(false) }
    var winOn by win
    // Latched modifiers are released whenever the pointer mode, interaction or control changes.
    LaunchedEffect(session, session.pointerMode, session.interactionEpoch, session.hasControl) {
        ctrlOn = false; altOn = false; shiftOn = false; winOn = false
    }
    fun tapChar(tok: String) {
        // Lowercased so labels and named tokens match symMap and vkFor.
        val s = tok.lowercase()
        when (s) {
            // Return and backspace are sent as real keys, without the latched modifiers.
            "enter", "backspace" -> { session.sendKey(vkFor(s), true); session.sendKey(vkFor(s), false) }
            // Every other key takes all latched modifiers: letters, digits and symbols by symMap
            // (with Shift where the symbol needs it), Space, Tab, Esc and arrows by vkFor.
            else -> typeLabel(session, ctrl, alt, win, shift, s)
        }
        // Also clears the latches after Return and Backspace, which do not use them; for other
        // keys sendVk has already cleared them.
        if (ctrlOn || altOn || winOn || shiftOn) { ctrlOn = false; altOn = false; winOn = false; shiftOn = false }
    }
    Column(
        modifier
            .background(Color(0x261C1C1E))
            .padding(horizontal = 3.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The symbol layout has three rows of ten keys; the letter layout has rows of 10, 9 and 7.
        val rows: List<List<String>> = if (sym) listOf(
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
            listOf("@", "#", "$", "%", "&", "-", "+", "(", ")", "/"),
            listOf(":", ";", "'", "\"", "!", "?", ",", ".", "_", "="),
        ) else listOf(
            listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"),
            listOf("a", "s", "d", "f", "g", "h", "j", "k", "l"),
            listOf("z", "x", "c", "v", "b", "n", "m"),
        )
        // Every key has weight 1, so keys in shorter rows widen to fill the row.
        rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 1.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { label ->
                    val disp = if (sym) label else if (shiftOn) label.uppercase() else label
                    // The label is sent, not the shown text, so a shifted letter goes out as the
                    // lowercase key plus the latched Shift.
                    Cap(disp, onClick = { tapChar(label) }, modifier = Modifier.weight(1f))
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 1.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Switches between the letter and symbol layouts without sending anything.
            Cap(if (sym) "ABC" else "&123", onClick = { sym = !sym }, modifier = Modifier.weight(1.6f), color = Color(0xFF3A3A3C))
            HeldModifier("⇧", VK_SHIFT, session, Modifier.weight(1f), shiftOn, { shiftOn = !shiftOn })
            HeldModifier("Ctrl", VK_CTRL, session, Modifier.weight(1.2f), ctrlOn, { ctrlOn = !ctrlOn })
            HeldModifier("Alt", VK_ALT, session, Modifier.weight(1.2f), altOn, { altOn = !altOn })
            Cap("空格", onClick = { tapChar("space") }, modifier = Modifier.weight(2.6f), color = Color(0xFF454547))
            Cap("⌫", onClick = { tapChar("backspace") }, modifier = Modifier.weight(1.2f), color = Color(0xFF3A3A3C))
            Cap("回车", onClick = { tapChar("enter") }, modifier = Modifier.weight(1.6f),
                color = Color(0xFF2D6CDF))
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 1.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Win latches the same code that sendVk adds when metaHeld is set.
            HeldModifier("Win", 0x5B, session, Modifier.weight(1f), winOn, { winOn = !winOn })
            Cap("Esc", onClick = { tapChar("esc") }, modifier = Modifier.weight(1f), color = Color(0xFF3A3A3C))
            Cap("Tab", onClick = { tapChar("tab") }, modifier = Modifier.weight(1f), color = Color(0xFF3A3A3C))
            Cap("←", onClick = { tapChar("left") }, modifier = Modifier.weight(1f))
            Cap("↑", onClick = { tapChar("up") }, modifier = Modifier.weight(1f))
            Cap("↓", onClick = { tapChar("down") }, modifier = Modifier.weight(1f))
            Cap("→", onClick = { tapChar("right") }, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Sends one key tap wrapped in the latched modifiers plus any Shift the character needs, then
 * clears all latches.
 */
private fun sendVk(
    session: RemoteSession,
    ctrlHeld: MutableState<Boolean>,
    altHeld: MutableState<Boolean>,
    metaHeld: MutableState<Boolean>,
    shiftHeld: MutableState<Boolean>,
    vk: Int,
    forceShift: Boolean,
) {
    // This return comes before the latches are cleared; tapChar clears them afterwards anyway.
    if (vk == 0) return  // 0 means no key
    val mods = buildList {
        if (ctrlHeld.value) add(VK_CTRL)
        if (altHeld.value) add(VK_ALT)
        if (metaHeld.value) add(0x5B)  // left Windows key
        // Shift is added once, whether it is latched, needed by the symbol, or both.
        if (shiftHeld.value || forceShift) add(VK_SHIFT)
    }
    // Example with Ctrl and Shift latched and "a": Ctrl down, Shift down, A down, A up, Shift up,
    // Ctrl up.
    mods.forEach { session.sendKey(it, true) }
    session.sendKey(vk, true); session.sendKey(vk, false)
    mods.asReversed().forEach { session.sendKey(it, false) }

    // Clearing here makes each latched modifier apply to one key only.
    val anyModHeld = ctrlHeld.value || altHeld.value || shiftHeld.value || metaHeld.value
    if (anyModHeld) {
        ctrlHeld.value = false; altHeld.value = false; shiftHeld.value = false; metaHeld.value = false
    }
}

private fun typeLabel(
    session: RemoteSession,
    ctrlHeld: MutableState<Boolean>,
    altHeld: MutableState<Boolean>,
    metaHeld: MutableState<Boolean>,
    shiftHeld: MutableState<Boolean>,
    label: String,
) {
    // symMap covers single characters along with their Shift need. Named tokens such as "space",
    // "tab" or the arrows fall through to vkFor, and unknown labels get 0, so nothing is sent.
    val entry = symMap[label]
    if (entry != null) {
        sendVk(session, ctrlHeld, altHeld, metaHeld, shiftHeld, entry.first, entry.second)
    } else {
        sendVk(session, ctrlHeld, altHeld, metaHeld, shiftHeld, vkFor(label), false)
    }
}

@Composable
private fun Tool(icon: ToolIcon, active: Boolean, tint: Color? = null, onClick: () -> Unit) {
    // Accessibility description for each icon; icons without a case use their enum name.
    val description = when (icon) {
        ToolIcon.Keyboard -> "键盘"
        ToolIcon.EndSession -> "断开连接"
        ToolIcon.FocusWindow -> if (active) "退出专注" else "专注窗口"
        ToolIcon.Monitor -> "显示器"
        ToolIcon.FitScreen -> "显示与触控"
        ToolIcon.DragLock -> "拖动锁定"
        else -> icon.name
    }
    Box(
        modifier = Modifier
            .padding(3.dp)
            .size(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .semantics { contentDescription = description }
            .background(if (active) ToolActiveBg else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // An explicit tint wins; otherwise the tint is white when active and the normal tool tint
        // when not.
        ToolGlyph(icon, tint ?: (if (active) ToolTintActive else ToolTint), Modifier.size(21.dp))
    }
}

/**
 * The background alpha is replaced with 0.5, whatever alpha the caller's color carries.
 */
@Composable
private fun Cap(
    label: String,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF2E2E30),
    onClick: () -> Unit
) = Box(
    modifier = modifier
        .padding(1.5.dp)
        .height(34.dp)
        .clip(RoundedCornerShape(5.dp))
        .background(color.copy(alpha = 0.5f))
        .clickable(onClick = onClick),
    contentAlignment = Alignment.Center
) {
    Text(
        label,
        color = Color.White,
        fontSize = 13.sp
    )
}

// Maps a key label to its Windows virtual-key code: letters to their uppercase code,
// digits to their own code, named keys to their VK value, anything else to 0.
private fun vkFor(lbl: String): Int {
    // Only one-character labels are tried as letters or digits, without regard to case. Example:
    // "Q" → 'q' → 65 + 16 = 81 (0x51).
    if (lbl.length == 1) {
        val c = lbl[0].lowercaseChar()
        if (c in 'a'..'z') return 'A'.code + (c.code - 'a'.code)
        if (c in '0'..'9') return '0'.code + (c - '0')
    }
    return when (lbl) {
        "tab" -> 0x09
        "enter" -> 0x0D
        "esc" -> 0x1B
        "backspace" -> 0x08
        "space" -> 0x20
        "left" -> 0x25
        "up" -> 0x26
        "right" -> 0x27
        "down" -> 0x28
        else -> 0
    }
}

/**
 * Toolbar button for an AppSymbol. It has the same size and shape as Tool and uses the label as
 * its accessibility description, but it has no active highlight.
 */
@Composable
private fun SymbolTool(
    symbol: AppSymbol,
    label: String,
    tint: Color = Color.White,
    onClick: () -> Unit
) = Box(
    modifier = Modifier
        .padding(3.dp)
        .size(40.dp)
        .clip(RoundedCornerShape(20.dp))
        .semantics { contentDescription = label }
        .clickable(onClick = onClick),
    contentAlignment = Alignment.Center
) {
    Symbol(symbol, tint, Modifier.size(21.dp))
}
