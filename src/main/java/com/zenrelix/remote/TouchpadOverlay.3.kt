package com.zenrelix.remote

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntRect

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

private fun readRectWidthFallback(state: MutableIntState): Int = state.intValue

private fun readRectHeightFallback(state: MutableIntState): Int = state.intValue

private fun readMouseHeld(state: MutableState<Boolean>): Boolean = state.value

private fun writeMouseHeld(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToolbarDragX(state: MutableFloatState): Float = state.floatValue

private fun readToolbarDragY(state: MutableFloatState): Float = state.floatValue

private fun readToolbarRestX(state: MutableFloatState): Float = state.floatValue

private fun readToolbarRestY(state: MutableFloatState): Float = state.floatValue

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
    val r = rectState.value
    val x0 = r?.left ?: 0
    val y0 = r?.top ?: 0
    // With no layout rect, the origin is 0,0 and the fallback size is used. Clamping to 1 keeps
    // the aspect ratio and the motion divisions from dividing by zero.
    val w = (r?.width ?: readRectWidthFallback(widthFallback)).coerceAtLeast(1)
    val h = (r?.height ?: readRectHeightFallback(heightFallback)).coerceAtLeast(1)
    if (session.displayMode == DisplayMode.Stretch) {
        return floatArrayOf(x0.toFloat(), y0.toFloat(), w.toFloat(), h.toFloat())
    }
    val vw: Float
    val vh: Float
    if (session.remoteW > 0 && session.remoteH > 0) {
        vw = session.remoteW.toFloat(); vh = session.remoteH.toFloat()
    } else {
        // Assume 16:9 until the remote reports a size.
        vw = 16f; vh = 9f
    }
    val aspect = vw / vh
    val bw: Float; val bh: Float
    // Letterbox to the remote aspect. With a 1000x500 view and a 1920x1080 remote, the aspect is
    // about 1.78, under 2, so the height fills: 500 tall, about 889 wide, offset about 56 px from
    // the left.
    if (aspect >= w.toFloat() / h) { bw = w.toFloat(); bh = w / aspect } else { bh = h.toFloat(); bw = h * aspect }
    return floatArrayOf(x0 + (w - bw) / 2f, y0 + (h - bh) / 2f, bw, bh)
}

private fun canvasRect(
    rectState: State<IntRect?>,
    session: RemoteSession,
    widthFallback: MutableIntState,
    heightFallback: MutableIntState,
): CanvasRect {
    val v = vidRect(rectState, session, widthFallback, heightFallback)
    return CanvasRect(v[0], v[1], v[2], v[3])
}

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
    // The result is true whenever the point maps, even when withSend skips the move.
    if (withSend) session.sendMouseMove(readPointerX(pointerX), readPointerY(pointerY)); return true
}

private fun flushMotion(
    fs: FloatArray,
    session: RemoteSession,
    rectState: State<IntRect?>,
    widthFallback: MutableIntState,
    heightFallback: MutableIntState,
    pointerX: MutableFloatState,
    pointerY: MutableFloatState,
) {
    // No accumulated motion means no move is sent.
    if (fs[0] == 0f && fs[1] == 0f) return
    val v = vidRect(rectState, session, widthFallback, heightFallback)
    val z = session.renderZoom
    // A pixel delta becomes a normalized step. A 100 px move on an 800 px wide image at zoom 2
    // adds 100 / 1600 = 0.0625. The result stays clamped to 0..1.
    writePointerX(pointerX, (readPointerX(pointerX) + fs[0] / (v[2] * z)).coerceIn(0f, 1f))
    writePointerY(pointerY, (readPointerY(pointerY) + fs[1] / (v[3] * z)).coerceIn(0f, 1f))
    // Clear the accumulated motion before sending so the same delta is never applied twice.
    fs[0] = 0f; fs[1] = 0f
    session.sendMouseMove(readPointerX(pointerX), readPointerY(pointerY))
    // Pan follows the pointer only when zoomed past 1x. The 1.001 margin absorbs float drift
    // around 1.
    if (z > 1.001f) { session.panX = edgePan(readPointerX(pointerX), session.panX, z); session.panY = edgePan(readPointerY(pointerY), session.panY, z) }
}

/**
 * Cursor mode places the toolbar at its dragged position, other modes at its rest position.
 */
private fun toolbarPosition(
    rect: CanvasRect,
    isCursorMode: Boolean,
    toolbarWidth: MutableIntState,
    toolbarHeight: MutableIntState,
    dragX: MutableFloatState,
    restX: MutableFloatState,
    dragY: MutableFloatState,
    restY: MutableFloatState,
): NormalizedPoint? = InteractionGeometry.toolbarPosition(
    rect,
    readToolbarWidth(toolbarWidth),
    readToolbarHeight(toolbarHeight),
    if (isCursorMode) readToolbarDragX(dragX) else readToolbarRestX(restX),
    if (isCursorMode) readToolbarDragY(dragY) else readToolbarRestY(restY),
)
