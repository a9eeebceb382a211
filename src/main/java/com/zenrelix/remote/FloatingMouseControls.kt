/*
 * Draws two draggable click controls and a draggable scroll wheel over a pane, plus a key button,
 * and sends their gestures to a RemoteSession. Each control's position is a pair of 0..1 fractions
 * of the free space in the pane. These fractions are read from the "floating-controls" preferences
 * and written back through persistPosition when a gesture ends. The scroll control turns one drag
 * into scroll deltas and also moves itself. Each click control stacks a move handler and a button
 * handler on the same pointer.
 */
package com.zenrelix.remote

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

private fun setPressed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Writes both fractions under "<kind>.x" and "<kind>.y", the keys the composable reads with its
 * defaults; apply() saves without blocking the gesture code.
 */
internal fun SharedPreferences.persistPosition(
    kind: String,
    x: MutableState<Float>,
    y: MutableState<Float>
) {
    edit().putFloat("$kind.x", x.value).putFloat("$kind.y", y.value).apply()
}

@Composable
fun FloatingMouseControls(session: RemoteSession, pane: IntRect?) {
    val ctx = LocalContext.current
    val prefs = ctx.getSharedPreferences("floating-controls", Context.MODE_PRIVATE)
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val config = LocalConfiguration.current
        // A screen at least 600 dp wide gets the taller scroll control: 164 dp instead of 132 dp.
        val tablet = config.screenWidthDp >= 600
        // With no pane, the controls use the whole BoxWithConstraints, from origin 0,0 up to its
        // max constraints.
        val originX = pane?.left?.toFloat() ?: 0f
        val originY = pane?.top?.toFloat() ?: 0f
        val areaW = pane?.width ?: constraints.maxWidth
        val areaH = pane?.height ?: constraints.maxHeight
        // Index i spaces the default positions: left starts at x 0.4 and right at 0.54, while
        // scroll ignores i and starts at 0.9.
        listOf("left", "right", "scroll").forEachIndexed { i, s ->
            val scroll = s == "scroll"
            // Sizes are capped to the area so maxX and maxY below are never negative. When a
            // control fills an axis, the free space on that axis is 0 and the control cannot move
            // along it.
            val wPx = with(density) { (if (scroll) 48 else 44).dp.toPx() }.coerceAtMost(areaW.toFloat())
            val hPx = with(density) { (if (scroll) (if (tablet) 164 else 132) else 44).dp.toPx() }
                .coerceAtMost(areaH.toFloat())
            // Example: an area 1080 px wide and a 121 px control give maxX 959, so a fraction of
            // 0.4 puts the left edge at originX + 384.
            val maxX = (areaW - wPx).coerceAtLeast(0f)
            val maxY = (areaH - hPx).coerceAtLeast(0f)
            // Positions are stored as fractions of the free space in the pane.
            val x = remember(s) {
                mutableStateOf(
                    prefs.getFloat(
                        "$s.x",
                        if (scroll) 0.9f else 0.4f + i * 0.14f
                    )
                )
            }
            val y = remember(s) {
                mutableStateOf(
                    prefs.getFloat(
                        "$s.y",
                        if (scroll) 0.6f else 0.85f
                    )
                )
            }
            val pressed = remember(s) { mutableStateOf(false) }
            // Holds the last vertical drag delta in pixels. Only the scroll knob drawing reads it,
            // and it is reset to 0 when the gesture ends.
            val direction = remember { mutableFloatStateOf(0f) }
            // The keys include the free space and the session's epoch. A resize or an epoch change
            // restarts the handler, and the finally block then ends any scroll in progress.
            val gesture = if (scroll) Modifier.pointerInput(
                session,
                maxX,
                maxY,
                session.interactionEpoch
            ) {
                awaitEachGesture {
                    val down = awaitFirstDown(false)
                    // Each control handles its own pointer, so click and scroll can be used at once.
                    down.consume()
                    setPressed(pressed, true)
                    session.setControlsMode(RemoteSession.InputMode.Mouse, "scroll")
                    try {
                        session.scrollStart()
                        var last = down.position
                        drag(down.id) { change ->
                            val delta = change.position - last
                            last = change.position
                            session.scrollDelta(delta.x, delta.y)
                            direction.value = delta.y
                            // Dividing by the free space turns pixels into a fraction: 95.9 px of
                            // movement over 959 px adds 0.1. The guard skips an axis with no free
                            // space and so avoids dividing by zero.
                            if (maxX > 0f) x.value =
                                (x.value + delta.x / maxX)
                                    .coerceIn(0f, 1f)
                            if (maxY > 0f) y.value =
                                (y.value + delta.y / maxY)
                                    .coerceIn(0f, 1f)
                            change.consume()
                        }
                    } finally {
                        setPressed(pressed, false)
                        session.scrollEnd()
                        direction.value = 0f
                        // The position is saved once per gesture, not on every move.
                        prefs.persistPosition(s, x, y)
                    }
                }
            } else Modifier.pointerInput(s, maxX, maxY) {
                awaitEachGesture {
                    // A drag that ends within the long-press timeout moves the control.
                    val down = awaitFirstDown(false)
                    down.consume()
                    // Moving is allowed only until the long-press timeout. If drag finishes before
                    // then it returns a Boolean, so the result is non-null and the position is
                    // saved. A hold past the timeout gives null, which keeps any movement already
                    // made but does not save it.
                    val move = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        drag(down.id) {
                            if (maxX > 0f) x.value = (x.value + (it.position.x - it.previousPosition.x) / maxX)
                                .coerceIn(0f, 1f)
                            if (maxY > 0f) y.value = (y.value + (it.position.y - it.previousPosition.y) / maxY)
                                .coerceIn(0f, 1f)
                            it.consume()
                        }
                    } != null
                    if (move) prefs.persistPosition(s, x, y)
                }
            }.pointerInput(session, s, session.interactionEpoch) {
                awaitEachGesture {
                    val down = awaitFirstDown(false)
                    down.consume()
                    session.setControlsMode(RemoteSession.InputMode.Mouse, "click")
                    setPressed(pressed, true)
                    // Left maps to button 1 and right to button 2.
                    session.mouseButton(if (s == "left") 1 else 2, "down")
                    // "up" is sent whether the pointer lifted, the gesture was cancelled or the
                    // handler restarted, so it always pairs with "down".
                    try {
                        waitForUpOrCancellation()
                    } finally {
                        session.mouseButton(if (s == "left") 1 else 2, "up")
                        setPressed(pressed, false)
                    }
                }
            }
            // The offset lambda reads x and y during placement, so dragging moves the control
            // without recomposing it.
            Box(
                Modifier
                    .offset { IntOffset((originX + x.value * maxX).roundToInt(), (originY + y.value * maxY).roundToInt()) }
                    .size(with(density) { wPx.toDp() }, with(density) { hPx.toDp() })
                    .semantics { stateDescription = if (scroll) "Scroll wheel" else if (s == "left") "Left click" else "Right click" }
                    .clip(if (scroll) RoundedCornerShape(24.dp) else CircleShape)
                    .background(if (pressed.value) Color(0x55414A59) else Color(0x30303036))
                    .then(gesture)
            ) {
                Canvas(Modifier
                    .fillMaxSize()
                    .padding(8.dp)) {
                    if (!scroll) {
                        drawCircle(
                            Color.White.copy(0.85f),
                            style = Stroke(2.dp.toPx()),
                            radius = size.minDimension / 2
                        ); drawCircle(Color.White, size.minDimension * 0.12f, center)
                    } else {
                        drawRoundRect(
                            Color.White.copy(0.85f),
                            style = Stroke(2.dp.toPx()),
                            cornerRadius = CornerRadius(22.dp.toPx())
                        )
                        val rail = 18.dp.toPx(); val knob = rail * .48f
                        // The knob leaves the center by the clamped delta times the half-height
                        // less one rail. With a 200 px canvas and a rail of about 50 px, a delta
                        // of 0.5 moves it 25 px down. Any move of 1 px or more pins it at an end
                        // of the bar.
                        val knobY =
                            size.height / 2 + (direction.value.coerceIn(-1f, 1f) * (size.height / 2 - rail))
                        // The bar runs from one rail below the top to one rail above the bottom,
                        // which is exactly the knob's range of travel.
                        val bar = rail * .32f
                        drawRoundRect(
                            Color.White.copy(0.45f),
                            Offset(size.width / 2 - bar / 2, rail),
                            Size(bar, size.height - rail * 2),
                            CornerRadius(bar / 2)
                        )
                        drawCircle(
                            if (pressed.value) Color.White else Color.White.copy(0.85f),
                            knob / 2,
                            Offset(size.width / 2, knobY)
                        )
                    }
                }
            }
        }
    }
}

/**
 * A labelled key button that shows the selected state in blue. Here awaitFirstDown(true) ignores a
 * down that another handler has already consumed.
 */
@Composable
fun HeldModifier(label: String, vk: Int, session: RemoteSession, modifier: Modifier, selected: Boolean, onTap: () -> Unit) {
    Box(modifier.padding(1.5.dp).height(34.dp).background(if (selected) Color(0xFF2D6CDF) else Color(0x663A3A3C))
        .pointerInput(session, session.interactionEpoch) { awaitEachGesture {
            val d = awaitFirstDown(true)
            // A quick tap sends a key press; a long press holds the key until the finger lifts.
            val lock = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation(); true } == null
            if (lock) { session.keyHold(vk, true); d.consume(); waitForUpOrCancellation(); session.keyHold(vk, false) }
            else { d.consume(); session.key(vk, false); session.key(vk, true) }
            // onTap runs on both paths: after the key events for a tap, and only after release for
            // a hold.
            onTap()
        } }, Alignment.Center) { Text(label, color = Color.White, fontSize = 12.sp) }
}
