package com.zenrelix.remote

import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal val ToolTint = Color(0xFFE6E6EA)
private val DangerTint = Color(0xFFFF6B6B)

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
    val pointerMode = session.pointerMode
    val interactionEpoch = session.interactionEpoch
    // Keyed on session, pointer mode and interaction epoch, so any change of these gives a fresh
    // state and the drag lock always starts off.
    val dragLock = remember(session, pointerMode, interactionEpoch) { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    val configuration = LocalConfiguration.current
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

    LaunchedEffect(comboVisible, dockKeyboard) {
        // onSizeChanged never reports zero when the panel leaves composition, so the height is
        // cleared here; a stale value would keep the toolbar and typing viewport raised.
        if (!comboVisible || dockKeyboard) floatingKeyboardH.intValue = 0
    }

    // A change of the displayed surface or layout ends any interaction in progress.
    LaunchedEffect(videoPane, sideRail, session.focusId, session.monitorIndex, session.remoteW, session.remoteH) {
        session.cancelInteraction()
    }
    DisposableEffect(session, view) {
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            if (!hasFocus) {
                // Pending motion is dropped so it is not flushed after focus returns.
                acc[0] = 0f; acc[1] = 0f
                session.cancelInteraction()
            }
        }
        view.viewTreeObserver.addOnWindowFocusChangeListener(listener)
        onDispose {
            view.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
            // Leaving composition ends any interaction, as focus loss does.
            session.cancelInteraction()
        }
    }

    // Clear the accumulated motion when the mode or interaction changes.
    LaunchedEffect(session.pointerMode, session.interactionEpoch) {
        acc[0] = 0f; acc[1] = 0f
    }

    // Pan/zoom saved before the typing viewport took over, and the point it stays centered on.
    val typingSaved = remember(session) { mutableStateOf<FloatArray?>(null) }
    val typingAnchor = remember(session) { mutableStateOf(NormalizedPoint(0.5f, 0.5f)) }

    // While a keyboard is shown in the side-rail layout, zoom in and center the viewport on the
    // cursor in the area the keyboard leaves free. When it goes away, restore the original pan/zoom.
    LaunchedEffect(imeVisible, comboVisible, sideRail, ovW.intValue, ovH.intValue, videoPane, floatingKeyboardH.intValue, session.remoteW, session.remoteH) {
        if ((imeVisible || comboVisible) && sideRail && ovW.intValue > 1 && ovH.intValue > 1) {
            // The original pan/zoom is captured only on the first pass; later passes caused by
            // resizes or keyboard height changes must not overwrite it with the typing zoom.
            if (typingSaved.value == null) {
                typingSaved.value = floatArrayOf(session.zoom, session.panX, session.panY)
                typingAnchor.value = NormalizedPoint(vx.floatValue, vy.floatValue)
            }
            val vp = vidRect(paneRef, session, ovW, ovH)
            val desktopZoom = session.renderZoomFor(1.0f)
            // The saved zoom, not the current one, is passed so repeated passes do not compound
            // the zoom.
            session.zoom = InteractionGeometry.typingZoom(session.remoteW, vp[2], density.density, desktopZoom, typingSaved.value!![0])
            // Read after assigning zoom, because the pan below must use the zoom that will
            // actually render.
            val currentZoom = session.renderZoom
            val pane = videoPane
            val paneCenterX = if (pane != null) pane.left + pane.width / 2f else ovW.intValue / 2f
            val keyboardCover = if (comboVisible && !dockKeyboard) floatingKeyboardH.intValue else 0
            // The floating keyboard covers the bottom of the pane, so the center is taken over the
            // uncovered part only, never below 1 px.
            val paneCenterY = if (pane != null) pane.top + (pane.height - keyboardCover).coerceAtLeast(1) / 2f
            else (ovH.intValue - keyboardCover).coerceAtLeast(1) / 2f
            // Solves the cursor mapping for pan so the anchor lands on the pane center: with
            // anchor 0.5, center 400 px from vp[0], vp[2] = 800 and zoom 2, pan = 0.5 - 400 / 1600
            // = 0.25.
            session.panX = InteractionGeometry.clampPan(typingAnchor.value.x - (paneCenterX - vp[0]) / (vp[2] * currentZoom), currentZoom)
            session.panY = InteractionGeometry.clampPan(typingAnchor.value.y - (paneCenterY - vp[1]) / (vp[3] * currentZoom), currentZoom)
        } else if ((!imeVisible && !comboVisible) || !sideRail) {
            typingSaved.value?.let { saved ->
                session.zoom = saved[0]; session.panX = saved[1]; session.panY = saved[2]
            }
            typingSaved.value = null
        }
    }

    // Batch touch movement: accumulated motion is flushed every 33 ms.
    LaunchedEffect(session, session.pointerMode) {
        // Cancelled and restarted whenever the session or pointer mode changes; ticks outside
        // touchpad mode do nothing.
        while (true) {
            delay(33)
            if (session.pointerMode == PointerMode.Touchpad) flushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
        }
    }

    Box(
        modifier = modifier.fillMaxSize().onSizeChanged {
            // The first real measurement does not cancel; only a later change from a known size
            // does.
            if (ovW.intValue > 1 && ovH.intValue > 1 && (ovW.intValue != it.width || ovH.intValue != it.height)) {
                session.cancelInteraction()
            }
            // Sizes stay at least 1 so the normalized divisions never divide by zero.
            ovW.intValue = it.width.coerceAtLeast(1)
            ovH.intValue = it.height.coerceAtLeast(1)
        }
    ) {
        Box(
            Modifier.fillMaxSize().pointerInput(session, session.pointerMode, session.interactionEpoch) {
                var lastTapAt = 0L
                val taps = DirectTapSequence(max(viewConfiguration.touchSlop, 24.dp.toPx()))
                // Finger motion is scaled by 1.5: a 10 px move adds 15 to the accumulator.
                val sens = 1.5f
                // A finger still down from before this handler started must lift first.
                awaitPointerEventScope {
                    // Without this wait, a finger lifted after a handler restart would end as a
                    // phantom tap.
                    while (currentEvent.changes.any { it.pressed }) awaitPointerEvent()
                }
                awaitEachGesture {
                    // requireUnconsumed = false lets a gesture begin even if something else
                    // already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var last = down.position
                    var travel = 0f
                    do {
                        // Only the first finger is followed; the gesture ends if it disappears
                        // from the event.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        val delta = change.position - last
                        last = change.position
                        travel += delta.getDistance()
                        if (session.pointerMode == PointerMode.Touchpad) {
                            acc[0] += delta.x * sens
                            acc[1] += delta.y * sens
                            // Events are consumed only in touchpad mode, so other modes leave them
                            // for other handlers.
                            change.consume()
                        }
                    } while (change.pressed)
                    if (session.pointerMode == PointerMode.Touchpad) {
                        // The remainder is flushed on lift instead of waiting up to 33 ms for the
                        // next tick.
                        flushMotion(acc, session, paneRef, ovW, ovH, vx, vy)
                    }
                    // A quick second tap toggles the drag lock.
                    if (travel < viewConfiguration.touchSlop) {
                        val now = down.uptimeMillis
                        if (now - lastTapAt < viewConfiguration.doubleTapTimeoutMillis) {
                            dragLock.value = !dragLock.value
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // Resetting makes a third quick tap start a new pair instead of
                            // toggling again.
                            lastTapAt = 0L
                        } else {
                            lastTapAt = now
                        }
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
            // Inverse of the typing pan: with vp[0] = 0, width 800, zoom 2, pan 0.25 and cursor
            // 0.5, px = 800 * 2 * 0.25 = 400.
            val px = vp[0] + vp[2] * zoom * (cx - session.panX)
            val py = vp[1] + zoom * vp[3] * (cy - session.panY)
            // The glyph is hidden once the cursor is panned outside the video rectangle.
            if (px in vp[0]..(vp[0] + vp[2]) && py in vp[1]..(vp[1] + vp[3])) {
                CursorGlyph(
                    session.cursorShapeID,
                    Modifier.offset { IntOffset(px.roundToInt(), py.roundToInt()) }.size(7.dp, 11.dp)
                )
            }
        }

        // Area the toolbar may occupy: the tool pane inside the overlay, above any keyboard.
        val edge = if (sideRail) 0f else with(density) { 6.dp.toPx() }
        val left = max(0f, (toolPane?.left ?: 0).toFloat()) + edge
        val top = max(0f, (toolPane?.top ?: 0).toFloat()) + edge
        val right = min(ovW.intValue.toFloat(), (toolPane?.right ?: ovW.intValue).toFloat()) - edge
        // The lower of the two keyboard limits wins: the floating panel measured from the overlay
        // bottom, or the docked keyboard measured from the tool pane bottom.
        val bottom = min(
            (ovH.intValue - floatingKeyboardH.intValue).toFloat(),
            (toolPane?.bottom ?: ovH.intValue).toFloat() - dockedKeyboardHeight
        ) - edge
        // Width and height stay at least 1 so the toolbar has room to be placed and the drag spans
        // stay positive.
        val safeTools = CanvasRect(left, top, (right - left).coerceAtLeast(1f), (bottom - top).coerceAtLeast(1f))

        val controls: @Composable () -> Unit = {
            Text(
                text = if (session.latencyMs >= 0L) "${session.latencyMs}ms" else "连接中",
                color = Color(0xFFB0B0B5),
                fontSize = 9.sp
            )
            // Drag handle to move the toolbar (top-bar layout only).
            if (!sideRail) {
                Box(
                    modifier = Modifier.padding(3.dp).size(40.dp).pointerInput(safeTools, barW.intValue, barH.intValue) {
                        detectDragGestures { change, drag ->
                            change.consume()
                            // Drag is stored as a fraction of the free span: safe width 1000, bar
                            // 400, so span 600 and a 60 px drag moves the anchor by 0.1.
                            val spanX = (safeTools.width - barW.intValue).coerceAtLeast(1f)
                            val spanY = (safeTools.height - barH.intValue).coerceAtLeast(1f)
                            if (sideRail) {
                                landscapeX.floatValue += drag.x / spanX
                                landscapeY.floatValue += drag.y / spanY
                            } else {
                                portraitX.floatValue += drag.x / spanX
                                portraitY.floatValue += drag.y / spanY
                            }
                        }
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
                if (session.muted) Color(0xFFFFCA78) else Color.White
            ) { session.toggleMute() }
            if (session.mode == "control") {
                Box {
                    Tool(ToolIcon.Keyboard, false) { keyboardMenu.value = true }
                    DropdownMenu(
                        expanded = keyboardMenu.value,
                        onDismissRequest = { keyboardMenu.value = false },
                        modifier = Modifier.background(Color(0xFF252529))
                    ) {
                        DropdownMenuItem(
                            text = { Text(if (comboVisible) "收起组合键面板" else "组合键面板", color = Color.White) },
                            onClick = { keyboardMenu.value = false; onToggleCombo() }
                        )
                        DropdownMenuItem(
                            text = { Text(if (imeVisible) "收起输入法" else "输入法键盘", color = Color.White) },
                            onClick = { keyboardMenu.value = false; onToggleIme() }
                        )
                    }
                }
                // The window tool is highlighted while a focus window is set.
                Tool(ToolIcon.FocusWindow, session.focusId != 0L) { onOpenWindows() }
            }
            if (session.monitorCount > 1) {
                Column(
                    modifier = Modifier.padding(3.dp).size(40.dp).clickable { session.cycleMonitor() },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    ToolGlyph(ToolIcon.Monitor, Color.White, Modifier.size(19.dp))
                    // monitorIndex is zero-based and is shown one-based.
                    Text("${session.monitorIndex + 1}/${session.monitorCount}", color = Color.White, fontSize = 10.sp)
                }
            }
            if (session.mode == "control") {
                SymbolTool(AppSymbol.Terminal, "远端终端") { onConsole() }
                SymbolTool(AppSymbol.Folder, "文件与剪贴板") { onFiles() }
            }
            SymbolTool(AppSymbol.More, "控制设置") { settingsMenu.value = true }
            if (session.controlKnown && session.mode == "control") {
                // Shown only once the control state is known.
                Tool(if (session.hasControl) ToolIcon.ControlHeld else ToolIcon.ControlFree, session.hasControl) { session.toggleControl() }
            }
        }
        val controlBar = Modifier
            .align(Alignment.TopStart)
            .offset {
                // Computed inside the offset lambda, so toolbar moves are applied at layout
                // without recomposing the bar.
                val position = toolbarPosition(safeTools, sideRail, barW, barH, landscapeX, portraitX, landscapeY, portraitY)
                IntOffset(position.x.roundToInt(), position.y.roundToInt())
            }
            .onSizeChanged { barW.intValue = it.width; barH.intValue = it.height }
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xDD1C1C1E))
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
                onToggleMouseButtons = onToggleMouseButtons,
                onInvite = onInvite,
                onDismiss = { settingsMenu.value = false }
            )
        }

        // Floating mouse buttons over the video area, only in touchpad mode.
        if (mouseButtons && session.pointerMode == PointerMode.Touchpad) {
            FloatingMouseControls(session, videoPane)
        }

        // Floating keyboard panel when the keyboard is not docked; its height is tracked so the
        // toolbar and typing viewport stay above it.
        if (!dockKeyboard && comboVisible) {
            val keyboardModifier = Modifier.align(Alignment.BottomCenter)
                .widthIn(max = 720.dp)
                .fillMaxWidth()
            KeyboardPanel(
                session,
                keyboardModifier.onSizeChanged { floatingKeyboardH.intValue = it.height }
            )
        }
    }
}
