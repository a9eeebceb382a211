package com.zenrelix.remote

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import stubs.StandIns

/** The session screen's jobs, run from the home screen against the PC stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule(order = 0) val standIns = TestRule { base, _ -> object : Statement() {
        override fun evaluate() { StandIns.start(); StandIns.reset(); base.evaluate() } } }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters rather than stored values: rule.activity exists only once the compose rule
     * has launched the activity, and each read sees the controller's current session.
     */
    private val ctl get() = rule.activity.controller
    private val pc get() = StandIns.pc("200000002")
    /** Every access unit the stand-in H.264 decoders were fed. */
    private val decoded = CopyOnWriteArrayList<ByteArray>()

    /** Ends the connections, so no session of this test keeps running into the next. */
    @After fun tearDown() {
        rule.runOnUiThread { ctl.shutdown() }
        // This removes the decoders registered by recordDecoders, so a later test does not decode
        // through this test's recording callback.
        ShadowMediaCodec.clearCodecs()
    }

    /**
     * This fails the test if the condition is still false after 20 seconds.
     */
    private fun await(what: () -> Boolean) = rule.waitUntil(20_000, what)

    /**
     * The control is scrolled into view first, so the click lands on a toolbar entry that may be
     * off screen.
     */
    private fun tool(label: String): SemanticsNodeInteraction =
        rule.onNodeWithContentDescription(label).apply { performScrollTo() }

    /** Logs in as alice if needed, taps the n-th "连接" of the home screen and waits for its session. */
    private fun connect(index: Int = 0, peer: String = "200000002"): RemoteSession {
        // Login runs only once per test, so a second connect() goes straight to the already loaded
        // list.
        if (ctl.netbar?.loggedIn != true) {
            rule.onNodeWithText("用户名 / 手机号").performTextInput("alice")
            rule.onNodeWithText("密码").performTextInput("alice-pass")
            rule.onNodeWithText("登  录").performClick()
            // The "连接" buttons exist only after the café list has arrived.
            await { ctl.netbar?.cafes?.isNotEmpty() == true }
        }
        // The index counts matching nodes in list order across all cafés.
        rule.onAllNodesWithText("连接")[index].performScrollTo().performClick()
        // The session must be for the expected peer and hold at least one tile, so callers start
        // from a session whose first frame has arrived.
        await { ctl.session?.peerId == peer && ctl.session!!.tiles.isNotEmpty() }
        return ctl.session!!
    }

    /** Plays the platform's part: gives the TextureViews not in [old] a surface, as a window would. */
    private fun provideSurfaces(old: Set<TextureView> = emptySet()): Set<TextureView> {
        // Compose must have created its views before the tree is walked.
        rule.waitForIdle()
        val all = mutableSetOf<TextureView>()
        fun walk(v: View) { if (v is TextureView) all += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        rule.runOnUiThread {
            // Only views not in old get onSurfaceTextureAvailable, so passing the previous result
            // serves just the views added since.
            walk(rule.activity.window.decorView)
            (all - old).forEach { it.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 64, 64) }
        }
        // All views found are returned, so the caller can pass them as old on the next call.
        return all
    }

    /**
     * This registers a shadow "video/avc" decoder with 64 KiB buffers. Its callback copies each
     * queued input buffer's remaining bytes into decoded, so tests compare exactly what the
     * session fed it.
     */
    private fun recordDecoders() = ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, _ ->
        decoded += ByteArray(input.remaining()).also { input.get(it) }
    })

    /**
     * pc.signals holds (kind, payload) pairs; this keeps the payloads of one kind in arrival
     * order.
     */
    private fun signalsOf(kind: String) = pc.signals.filter { it.first == kind }.map { it.second }

    @Test fun connectShowsTheFrame() {
        val session = connect()
        rule.waitForIdle()
        val root = rule.activity.window.decorView
        // The whole window is drawn into a bitmap, so the check covers what is really on screen,
        // not just the session's state.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // The stand-in's desktop blue (0x1E5A9C, JPEG-rounded) covers the middle of the picture.
        val blue = (0 until shot.height step 4).sumOf { y -> (0 until shot.width step 4).count { x ->
            val c = shot.getPixel(x, y)
            // Red, green and blue are taken from bits 16–23, 8–15 and 0–7, and each may be up to
            // 13 off the target. Sampling every 4th pixel both ways means 200 samples stand for
            // roughly 3200 pixels.
            Math.abs((c shr 16 and 0xFF) - 0x1E) < 14 && Math.abs((c shr 8 and 0xFF) - 0x5A) < 14 && Math.abs((c and 0xFF) - 0x9C) < 14
        } }
        assertTrue("blue samples: $blue", blue > 200)
        assertEquals(1280, session.remoteW)
    }

    @Test fun jpegTileAfterFullFrameShows() {
        val session = connect()
        val jpeg = java.io.ByteArrayOutputStream().also {
            // This encodes a 16×8 all-black JPEG with the JVM's ImageIO, which the Robolectric
            // test run has available.
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(16, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        // Tag 0x03, x = 300 and y = 40 as BE16, then the rest of the 9-byte header.
        pc.sendBody(byteArrayOf(0x03, 0x01, 0x2C, 0x00, 0x28, 0, 0, 0, 0) + jpeg)
        // The tile list already holds the full frame that connect() waited for, so size 2 means
        // the new tile was added.
        await { session.tiles.size == 2 }
        // Position comes from the header, while width and height come from the JPEG itself.
        assertEquals(listOf(300, 40, 16, 8), session.tiles.last().let { listOf(it.x, it.y, it.w, it.h) })
    }

    @Test fun h264ReachesTheDecoder() {
        // The recording decoder must be registered before connect(), or the session's codec would
        // not feed decoded.
        recordDecoders()
        val session = connect()
        provideSurfaces()
        // The unit is sent only once the session reports its video path, which it sets up after
        // the surfaces are given.
        await { session.video != null }
        // SPS, PPS and an IDR slice: the session waits for an IDR before decoding.
        val unit = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, 0, 0, 0, 1, 0x68, 0xCE.toByte(), 0x3C, 0x80.toByte(),
            0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte(), 0x21)
        pc.sendH264(unit, 640, 360)
        await { decoded.isNotEmpty() }
        // The whole access unit, with all three NAL units, arrives in one input buffer byte for
        // byte.
        assertArrayEquals(unit, decoded.first())
        assertEquals(640, session.remoteW)
        // The JPEG tile that connect() waited for is expected to be gone once H.264 video takes
        // over.
        assertTrue(session.tiles.isEmpty())
    }

    @Test fun displayModeChangeSendsViewSize() {
        connect()
        // Right after connecting, the session reports a viewport with a positive width.
        await { signalsOf("view_size").isNotEmpty() }
        assertTrue(signalsOf("view_size").first().getInt("w") > 0)
        // The toolbar's display dialog asks for the full size, the settings sheet for the viewport's again.
        tool("显示与触控").performClick()
        rule.onNodeWithText("1:1 原生像素").performClick()
        // A width and height of 0 is how the full-size request shows in the signal.
        await { signalsOf("view_size").last().getInt("w") == 0 }
        assertEquals(0, signalsOf("view_size").last().getInt("h"))
        tool("控制设置").performClick()
        rule.onNodeWithText("适应窗口").performScrollTo().performClick()
        await { signalsOf("view_size").last().getInt("w") > 0 }
    }

    @Test fun audioPlaysAndMuteStopsIt() {
        val written = CopyOnWriteArrayList<Int>()
        // The listener sums the byte counts written to any shadow AudioTrack.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written += data.size }
        // The listener is registered globally, so it is removed in finally even if the test fails.
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val session = connect()
            pc.sendAudio(ByteArray(960) { (it * 7).toByte() }, 48_000, 2)
            await { written.sum() == 960 }
            tool("静音远端声音").performClick()
            assertTrue(session.muted)
            // The ping's echo comes back after the audio sent before it has been handled.
            pc.sendAudio(ByteArray(960), 48_000, 2)
            pc.sendSignal("lat_ping", JSONObject().put("mark", 1))
            await { signalsOf("lat_pong").any { it.optInt("mark") == 1 } }
            // The total is unchanged, so the second buffer, sent while muted, never reached the
            // track.
            assertEquals(960, written.sum())
        } finally { ShadowAudioTrack.removeAudioDataListener(listener) }
    }

    @Test fun monitorButtonCyclesAndWraps() {
        connect()
        await { ctl.session!!.monitorCount == 2 }
        // The label reads index + 1 over count, so "1/2" is monitor 0.
        rule.onNodeWithText("1/2").performScrollTo().performClick()
        await { ctl.session!!.monitorIndex == 1 }
        // Pressing at the last monitor wraps back to index 0.
        rule.onNodeWithText("2/2").performScrollTo().performClick()
        await { pc.inputs.count { it.optString("kind") == "set_monitor" } == 2 }
        // The two set_monitor inputs are expected in order: first 1, then the wrap to 0.
        assertEquals(listOf(1, 0), pc.inputs.filter { it.optString("kind") == "set_monitor" }.map { it.getInt("index") })
    }

    @Test fun controlToggleReleasesAndRequests() {
        val session = connect()
        // The tap must wait until the initial control state is known, or it could toggle from a
        // stale value.
        await { session.controlKnown && session.hasControl }
        tool("ControlHeld").performClick()
        await { !session.hasControl }
        tool("ControlFree").performClick()
        await { session.hasControl }
        // Only the two control signals are kept, and they must be in tap order.
        assertEquals(listOf("release_control", "req_control"),
            pc.signals.map { it.first }.filter { it == "req_control" || it == "release_control" })
    }

    @Test fun twoConnectionsGiveTwoChipsThatSwitch() {
        connect()
        // Going back to the list clears the current session but keeps its connection.
        rule.onNodeWithText("返回列表").performClick()
        await { ctl.session == null }
        connect(2, "200000006")
        // Both peers are now held by the controller, though only one is on screen.
        assertEquals(2, ctl.connections.size)
        rule.onNodeWithText("200000002").performClick()
        await { ctl.session?.peerId == "200000002" }
        rule.onNodeWithText("200000006").performClick()
        await { ctl.session?.peerId == "200000006" }
        // The PC not on screen hangs up: the notification is posted again with the new count.
        val app = shadowOf(rule.activity.application)
        // This drains the queued service starts, so the next one read is caused by the hang-up.
        while (app.nextStartedService != null) Unit
        pc.hangUp()
        await { ctl.connections.size == 1 }
        val again = app.nextStartedService!!
        // The service is started with that intent so it posts its foreground notification.
        val service = Robolectric.buildService(ConnectionService::class.java, again).create().startCommand(0, 1).get()
        // The notification text carries the remaining connection count.
        assertEquals("已保持 1 台电脑连接，点此返回",
            shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun powerButtonSendsByeAndReturnsHome() {
        connect()
        tool("断开连接").performClick()
        await { ctl.session == null }
        // The bye goes out through signalling, addressed to the peer that was shown.
        await { StandIns.signal.fromApp.any { it.optString("type") == "bye" && it.optString("to") == "200000002" } }
        assertTrue(ctl.connections.isEmpty())
        // The home list is back, since a "连接" button exists again.
        rule.onAllNodesWithText("连接")[0].assertExists()
    }

    @Test fun notificationDisconnectEndsAll() {
        connect()
        // No intent is given, so this start only posts the notification whose actions are read
        // next.
        val service = Robolectric.buildService(ConnectionService::class.java).create().startCommand(0, 1)
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "断开" }
        // The action's PendingIntent is replayed as a second start command, as if the user had
        // tapped it.
        service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        await { ctl.connections.isEmpty() && ctl.session == null }
        await { StandIns.signal.fromApp.any { it.optString("type") == "bye" && it.optString("to") == "200000002" } }
    }

    @Test fun gridTilesReachTheirDecoders() {
        recordDecoders()
        connect()
        // Surfaces present before the grid arrives are remembered, so the tile views can be told
        // apart later.
        val before = provideSurfaces()
        // 1000×500 in 500×500 tiles; each record carries its tile's H.264 access unit.
        fun packet(seq: Int, vararg units: ByteArray): ByteArray {
            // The header is 13 bytes: tag, four shorts, a zero byte, a 16-bit sequence and a
            // record count. Each record adds 7 bytes before its unit (index, 0, 1, 32-bit length),
            // all little-endian.
            val b = ByteBuffer.allocate(13 + units.sumOf { 7 + it.size }).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            b.put(7.toByte()).putShort(1000).putShort(500).putShort(500).putShort(500).put(0.toByte()).putShort(seq.toShort()).put(units.size.toByte())
            units.forEachIndexed { i, u -> b.put(i.toByte()).put(0.toByte()).put(1.toByte()).putInt(u.size).put(u) }
            return b.array()
        }
        val left = byteArrayOf(0, 0, 0, 1, 0x65, 1, 2)
        val right = byteArrayOf(0, 0, 0, 1, 0x65, 3, 4)
        pc.sendGrid(packet(1, left, right))
        // The first packet makes the session lay out the 2×1 grid of tiles.
        await { ctl.session!!.grid.geometry?.tiles?.size == 2 }
        rule.waitForIdle()
        // Each grid tile gets its own new TextureView, and each is given a surface here.
        assertEquals(2, (provideSurfaces(before) - before).size)
        // The same units are sent again as seq 2, now that the tile surfaces exist.
        pc.sendGrid(packet(2, left, right))
        await { decoded.size >= 2 }
        // Comparing as sets ignores which tile's decoder ran first and any repeats.
        assertEquals(setOf(left.toList(), right.toList()), decoded.map { it.toList() }.toSet())
        // The PC is asked again for a skipped frame only: a late or repeated one is no gap.
        SystemClock.sleep(200)   // past the 100 ms between two NACKs
        // 1 and 2 repeat earlier frames and 3 follows on, so none of them leaves a gap.
        for (seq in listOf(1, 2, 3)) pc.sendGrid(packet(seq, left, right))
        // This waits until the three packets, two units each, have been decoded as well.
        await { decoded.size >= 8 }
        SystemClock.sleep(200)
        // Jumping from 3 to 5 skips frame 4.
        pc.sendGrid(packet(5, left, right))
        await { signalsOf("tile_nack").any { it.has("ranges") } }
        // Exactly one NACK carries ranges, and it names only frame 4, as [4,4].
        assertEquals("[[[4,4]]]", signalsOf("tile_nack").mapNotNull { it.optJSONArray("ranges") }.toString())
    }
}
