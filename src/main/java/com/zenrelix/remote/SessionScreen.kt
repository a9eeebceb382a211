/*
 * Draws the live session: the root Box reports its window position and size,
 * AdaptiveWorkspace.split turns the fold into a video pane and a tools pane, and without a split
 * the whole Box is the pane. The pane's size, together with the session's display settings, drives
 * an effect that reports the viewport to the session, while RemotePicture draws the stream, the
 * grid tiles and the bitmap tiles inside that pane. VideoSurface links a TextureView's surface
 * lifetime to attach and detach callbacks, and placeAt places content at absolute pixel positions.
 * The dialog, keyboard and mouse-button flags live here and are flipped by the overlay's
 * callbacks.
 */
package com.zenrelix.remote

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.window.layout.FoldingFeature
import kotlin.math.roundToInt

/**
 * The session on screen: the remote picture under the touchpad overlay, its toolbar's dialogs and
 * the phone keyboard. A half-opened or separating fold splits it into a video pane and a tools
 * pane, which then holds the docked key panel.
 */
@Composable
fun SessionScreen(controller: RemoteController, foldingFeature: FoldingFeature?) {
    // Draws nothing when the controller holds no session.
    val session = controller.session ?: return
    var comboVisible by remember { mutableStateOf(false) }
    var imeVisible by remember { mutableStateOf(false) }
    var windowsOpen by remember { mutableStateOf(false) }
    var displayOpen by remember { mutableStateOf(false) }
    var consoleOpen by remember { mutableStateOf(false) }
    var inviteOpen by remember { mutableStateOf(false) }
    var mouseButtons by remember { mutableStateOf(false) }
    var composing by remember { mutableStateOf("") }
    // The docked panel's measured height in px; the overlay receives it only while a split exists
    // and the panel is shown, and 0 otherwise.
    var dockedHeight by remember { mutableIntStateOf(0) }
    var origin by remember { mutableStateOf(Offset.Zero) }
    // Both stay zero until the first onGloballyPositioned call, so on the first frame the pane is
    // 0×0 and the effect and RemotePicture do nothing.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // 160 dp in whole pixels, passed to the split as minPane; at density 2.75 this is 440 px.
    val minPane = with(density) { 160.dp.roundToPx() }
    // The fold's bounds are in window coordinates and are moved into this screen's own.
    val split = foldingFeature?.let { f ->
        val x = origin.x.roundToInt(); val y = origin.y.roundToInt()
        // Example: a screen origin of (0, 100) and a fold top of 1000 give a local top of 900. A
        // null split result leaves split null, and the whole Box becomes the pane.
        AdaptiveWorkspace.split(
            size.width, size.height,
            WorkspacePane(f.bounds.left - x, f.bounds.top - y, f.bounds.right - x, f.bounds.bottom - y),
            f.orientation == FoldingFeature.Orientation.HORIZONTAL,
            f.state == FoldingFeature.State.HALF_OPENED, f.isSeparating, minPane,
        )?.let { (video, tools) ->
            FoldSplit(IntRect(video.left, video.top, video.right, video.bottom), IntRect(tools.left, tools.top, tools.right, tools.bottom))
        }
    }
    // All of the picture's geometry is computed against this rect, so on a split device the video
    // stays inside its own pane.
    val pane = split?.video ?: IntRect(0, 0, size.width, size.height)
    // Fit and Stretch ask the host for a stream of the viewport's size, the other modes for its
    // full size.
    LaunchedEffect(pane.width, pane.height, session.displayMode, session.remoteW, session.remoteH,
        session.nativeW, session.nativeH, session.monitorDpi) {
        // The effect restarts whenever any key changes, and it skips a pane that has not been
        // measured.
        if (pane.width <= 0 || pane.height <= 0) return@LaunchedEffect
        session.updateDisplayViewport(pane.width, pane.height, density.density)
        if (session.displayMode == DisplayMode.Fit || session.displayMode == DisplayMode.Stretch) {
            session.reportViewSize(pane.width, pane.height)
        } else session.reportViewSize(0, 0)
    }
    // Runs after each layout pass; a new origin or size recomposes the screen and recomputes the
    // split.
    Box(Modifier.fillMaxSize().background(Color.Black).onGloballyPositioned {
        origin = it.positionInWindow(); size = it.size
    }) {
        // Declared before the overlay, so the overlay draws above the picture and gets touches
        // first.
        if (pane.width > 0 && pane.height > 0) RemotePicture(session, pane, density.density)
        TouchpadOverlay(
            session, Modifier, videoPane = split?.video, toolPane = split?.tools,
            dockKeyboard = split != null, dockedKeyboardHeight = if (split != null && comboVisible) dockedHeight else 0,
            comboVisible = comboVisible, onToggleCombo = { comboVisible = !comboVisible },
            imeVisible = imeVisible, onToggleIme = { imeVisible = !imeVisible },
            onOpenWindows = { windowsOpen = true }, onDisplayOptions = { displayOpen = true },
            onFiles = { controller.filesVisible = true }, onConsole = { consoleOpen = true },
            onInvite = controller.netbar?.let { { inviteOpen = true } },
            mouseButtons = mouseButtons, onToggleMouseButtons = { mouseButtons = !mouseButtons },
            onBack = { controller.endSession() },
        )
        // The docked key panel sits at the bottom of the tools pane; the overlay keeps its toolbar
        // above it.
        if (split != null && comboVisible) {
            // The panel's Box fills the tools rect, and BottomCenter keeps the keys at its bottom
            // edge, where onSizeChanged feeds dockedHeight.
            val tools = split.tools
            Box(Modifier.placeAt(tools.left.toFloat(), tools.top.toFloat(), tools.width.toFloat(), tools.height.toFloat())) {
                KeyboardPanel(session, Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .onSizeChanged { dockedHeight = it.height })
            }
        }
        // Sits 52 dp below the top, centred over the full screen rather than the pane.
        Column(Modifier.align(Alignment.TopCenter).padding(top = 52.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            FocusChip(session)
            ComposingBar(composing)
        }
        // Composed text returns through the first lambda into composing, which ComposingBar shows;
        // the second lambda clears imeVisible.
        ImeBridge(session, imeVisible, false, { composing = it }, { imeVisible = false })
        if (windowsOpen) WindowPicker(session) { windowsOpen = false }
        if (displayOpen) DisplayOptionsDialog(session) { displayOpen = false }
        if (consoleOpen) RemoteConsoleView(session.console) { consoleOpen = false }
        // The dialog also needs a netbar, because onInvite is null without one.
        if (inviteOpen && controller.netbar != null) NetbarInviteView(controller.netbar, session) { inviteOpen = false }
    }
}

/**
 * The remote frame in its letterbox inside [pane], zoomed by the session's render zoom and panned
 * as the overlay maps touches: an H.264 surface, one surface per grid tile, and the JPEG tiles.
 */
@Composable
private fun RemotePicture(session: RemoteSession, pane: IntRect, density: Float) {
    // g is the letterbox rect (x, y, w, h) of the remote frame inside the pane, chosen by the
    // display mode.
    val g = displayGeometry(session.displayMode, pane.width, pane.height, session.remoteW, session.remoteH,
        session.nativeW, session.nativeH, session.monitorDpi, density)
    val rz = session.renderZoom
    val cw = g.w * rz
    // Example: g.w = 1000 at a render zoom of 2 gives cw = 2000, twice the visible width.
    val ch = g.h * rz
    // The outer Box is the visible letterbox and clips the zoomed content to it.
    Box(Modifier.placeAt(pane.left + g.x, pane.top + g.y, g.w, g.h).clipToBounds()) {
        // Pan values are fractions of the zoomed size; panX = 0.25 with cw = 2000 shifts the
        // content 500 px to the left.
        Box(Modifier.placeAt(-session.panX * cw, -session.panY * ch, cw, ch)) {
            // Each new surface releases any earlier decoder before binding a new VideoDecoder to
            // it; when the surface is destroyed, the decoder is released and session.video is
            // cleared.
            VideoSurface(Modifier.fillMaxSize(), { surface ->
                session.video?.release()
                session.video = VideoDecoder(surface, session::onVideoRendered, { session.onDecoderRecreated() }, session::onDecodedOutput)
            }) { session.video?.release(); session.video = null }
            session.grid.geometry?.let { geo ->
                val sx = cw / geo.frameW
                val sy = ch / geo.frameH
                // Keying on the geometry as well as the index rebuilds every tile view when the
                // geometry changes, so old surfaces detach.
                for (t in geo.tiles) key(geo, t.index) {
                    VideoSurface(Modifier.placeAt(t.x * sx, t.y * sy, t.w * sx, t.h * sy),
                        { session.grid.attach(t.index, it) }) { session.grid.detach(t.index) }
                }
            }
            Canvas(Modifier.fillMaxSize()) {
                // Guards the divisions below while the remote size is still unknown.
                if (session.remoteW <= 0 || session.remoteH <= 0) return@Canvas
                // Bitmap tiles are in remote pixels; remoteW 1920 on a 960 px canvas maps tile x =
                // 400 to 200.
                val sx = size.width / session.remoteW
                val sy = size.height / session.remoteH
                for (tile in session.tiles) drawImage(
                    tile.bmp.asImageBitmap(),
                    dstOffset = IntOffset((tile.x * sx).roundToInt(), (tile.y * sy).roundToInt()),
                    dstSize = IntSize((tile.w * sx).roundToInt(), (tile.h * sy).roundToInt()),
                )
            }
        }
    }
}

/** A TextureView whose surface goes to [attach] while it exists, and to [detach] when it goes. */
@Composable
private fun VideoSurface(modifier: Modifier, attach: (Surface) -> Unit, detach: () -> Unit) {
    // The factory runs once per AndroidView, so each view gets one listener and one Surface at a
    // time.
    AndroidView(factory = { ctx ->
        TextureView(ctx).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                // The listener holds the Surface it made, so it can release that Surface when the
                // texture goes away.
                private var surface: Surface? = null
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                    surface = Surface(st).also(attach)
                }
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) = Unit
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    // detach runs before the Surface is released, so the consumer stops using it
                    // first.
                    detach(); surface?.release(); surface = null
                    // Returning true lets the SurfaceTexture be released along with the view.
                    return true
                }
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
            }
        }
    }, modifier)
}

/** Lays the content out at (x, y) with size w × h, whatever room the parent gives. */
private fun Modifier.placeAt(x: Float, y: Float, w: Float, h: Float) = layout { measurable, constraints ->
    val p = measurable.measure(Constraints.fixed(w.roundToInt().coerceAtLeast(1), h.roundToInt().coerceAtLeast(1)))
    // The layout claims the parent's full max size and puts the child, measured at no less than
    // 1×1 px, at the rounded offset.
    layout(constraints.maxWidth, constraints.maxHeight) { p.place(x.roundToInt(), y.roundToInt()) }
}
