/*
 * Decodes a video stream sent as a grid of tiles, with one VideoDecoder per tile drawing to a
 * Surface that the caller attaches by tile index. feed parses each packet and rebuilds the grid
 * through ensureGeometry whenever the frame or tile size changes. It tracks a 16-bit frame
 * sequence and an 8-bit sequence per tile, and queues NACKs for missing frame ranges and for tiles
 * that must resync. Public methods share state under the instance lock. Decoder callbacks hop to
 * the main thread and compare generation, which release and ensureGeometry bump, so callbacks from
 * torn-down decoders are dropped.
 */
package com.zenrelix.remote

import android.media.MediaCodecList
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class GridDecoder(
    private val onGiveUp: (String) -> Unit,
    private val onNack: (List<Int>, List<Pair<Int, Int>>) -> Unit,
    private val onFrameRendered: (Long, Long) -> Unit = { _, _ -> },
    private val onAnyFrameRendered: () -> Unit = {},
    private val maxTiles: Int = 6,
) {
    // Per-tile state: lastSeq is the last accepted 8-bit tile sequence, and -1 means none has been
    // accepted since the tile was created, attached or detached.
    private class Tile(val rect: GridTileRect) {
        var dec: VideoDecoder? = null
        var surface: Surface? = null
        var lastSeq = -1
        // After a missed tile packet, P frames are skipped until the tile syncs on an IDR.
        var desync = true
    }

    // Compose state, so readers recompose when the grid is rebuilt or cleared; null means no
    // packet has set a geometry since the last release.
    var geometry: GridGeometry? by mutableStateOf(null)
        private set

    // Indexed by GridTileRect index, in row-major order, so a record's tile index looks up its
    // state directly.
    private var tiles: List<Tile> = emptyList()
    // -1 means no frame yet, so the first packet after a reset never reports a gap.
    private var lastFrameSeq = -1
    // Bumped on every teardown; posted callbacks compare it against their captured value and drop
    // themselves on mismatch.
    private var generation = 0L
    private var failureQueued = false
    private val main = Handler(Looper.getMainLooper())

    // The set drops repeated requests for the same tile and keeps the order of first request.
    private val nackTiles = LinkedHashSet<Int>()
    private val nackRanges = ArrayList<Pair<Int, Int>>()
    private var lastNackMs = 0L

    @Synchronized
    fun feed(b: ByteArray, off: Int, len: Int) {
        val packet = GridPacketParser.parse(b, off, len, maxTiles) ?: return
        val frameSeq = packet.sequence
        ensureGeometry(
            packet.width, packet.height, packet.tileWidth, packet.tileHeight,
        )

        // A packet at or behind the last frame (within half the 16-bit space) arrived late.
        val late = lastFrameSeq >= 0 && ((lastFrameSeq - frameSeq) and 0xFFFF) < 0x8000
        if (!packet.keepalive && lastFrameSeq >= 0 && !late) {
            val expected = (lastFrameSeq + 1) and 0xFFFF
            // Example: with lastFrameSeq 10 and frameSeq 14, the range 11 to 13 is queued.
            if (frameSeq != expected) {
                val last = (frameSeq - 1) and 0xFFFF
                nackRanges += expected to last
            }
        }
        // Keepalives and late packets neither advance the frame sequence nor trigger gap checks.
        if (!packet.keepalive && !late) lastFrameSeq = frameSeq

        for (tile in packet.records) {
            val index = tile.index
            val seq = tile.sequence
            val state = tiles.getOrNull(index) ?: continue

            // An IDR is always accepted and ends desync, whatever its sequence.
            if (tile.idr) {
                state.desync = false
            } else {
                if (state.desync) {
                    requestNack(index)
                    continue
                }
                // The 8-bit wrap makes 0 follow 255.
                val expected = (state.lastSeq + 1) and 0xFF
                if (state.lastSeq >= 0 && seq != expected) {
                    state.desync = true
                    requestNack(index)
                    continue
                }
            }

            val decoder = state.dec
            // A tile with no attached surface drops its data and waits for an IDR once a decoder
            // exists.
            if (decoder == null) {
                state.desync = true
                requestNack(index)
                continue
            }
            state.lastSeq = seq
            decoder.decode(
                b,
                tile.offset,
                tile.length,
                state.rect.w,
                state.rect.h,
                packet.echoMs,
            )
        }
        // Flushes at most once per 100 ms; anything not sent stays queued for a later feed.
        flushNack()
    }

    @Synchronized
    fun attach(index: Int, surface: Surface) {
        val state = tiles.getOrNull(index) ?: return
        // Reattaching the same live surface keeps the running decoder instead of restarting it.
        if (state.surface === surface && state.dec != null) return
        state.dec?.release()
        state.surface = surface
        state.dec = try {
            // Captured so that this decoder's callbacks are ignored after any later teardown.
            val generation = this.generation
            VideoDecoder(
                surface, onFrameRendered, {
                    main.post {
                        synchronized(this@GridDecoder) {
                            // Also skips the callback when the tile object was replaced by a
                            // rebuild that kept the same generation value.
                            if (this@GridDecoder.generation != generation ||
                                tiles.getOrNull(index) !== state
                            ) return@post
                            state.desync = true
                            state.lastSeq = -1
                            requestNack(index)
                            flushNack()
                        }
                    }
                }, onAnyFrameRendered,
            ) {
                giveUp("瓦片硬件解码器不可用", generation)
            }
        } catch (e: Exception) {
            // A failed construction tears down the whole grid, not just this tile.
            onGiveUp("瓦片解码器创建失败：${e.message}")
            release()
            return
        }
        // A new decoder needs an IDR, so the tile requests one; the request is sent on the next
        // flush.
        state.desync = true
        state.lastSeq = -1
        requestNack(index)
    }

    @Synchronized
    fun detach(index: Int) {
        val state = tiles.getOrNull(index) ?: return
        state.dec?.release()
        state.dec = null
        state.surface = null
        state.desync = true
        state.lastSeq = -1
    }

    @Synchronized
    fun release() {
        // Invalidates posted callbacks and pending give-ups from the old decoders.
        generation++
        failureQueued = false
        tiles.forEach {
            it.dec?.release()
            it.dec = null
            it.surface = null
        }
        tiles = emptyList()
        // With geometry null, the next feed rebuilds the grid and later queued give-ups do
        // nothing.
        geometry = null
        lastFrameSeq = -1
        nackTiles.clear()
        nackRanges.clear()
    }

    @Synchronized
    fun invalidate() {
        if (geometry != null) release()
    }

    private fun ensureGeometry(frameW: Int, frameH: Int, tileW: Int, tileH: Int) {
        val current = geometry
        if (current?.frameW == frameW && current.frameH == frameH &&
            current.tileW == tileW && current.tileH == tileH
        ) return

        generation++
        failureQueued = false
        tiles.forEach { it.dec?.release() }
        // Ceiling division: a 1080-high frame with 512-high tiles gives 3 rows, and the last row
        // is 1080 - 1024 = 56 high.
        val cols = (frameW + tileW - 1) / tileW
        val rows = (frameH + tileH - 1) / tileH
        val rects = buildList {
            for (row in 0 until rows) for (col in 0 until cols) {
                val x = col * tileW
                val y = row * tileH
                add(
                    GridTileRect(
                        row * cols + col, x, y,
                        minOf(tileW, frameW - x), minOf(tileH, frameH - y),
                    )
                )
            }
        }
        // The new Tile objects start with no decoder, so every tile must be attached again.
        tiles = rects.map { Tile(it) }
        lastFrameSeq = -1
        nackTiles.clear()
        nackRanges.clear()
        geometry = GridGeometry(frameW, frameH, tileW, tileH, cols, rows, rects)
    }

    private fun requestNack(index: Int) {
        nackTiles += index
    }

    private fun flushNack() {
        if (nackTiles.isEmpty() && nackRanges.isEmpty()) return
        val now = SystemClock.elapsedRealtime()
        // Returns while keeping the pending entries.
        if (now - lastNackMs < 100) return
        lastNackMs = now
        val tiles = nackTiles.toList()
        val ranges = nackRanges.toList()
        nackTiles.clear()
        nackRanges.clear()
        onNack(tiles, ranges)
    }

    // Runs on the main thread; onGiveUp is called outside the lock and only when this call
    // performed the release.
    fun giveUp(reason: String, expectedGeneration: Long? = null) {
        main.post {
            synchronized(this) {
                if (geometry == null || failureQueued) return@post
                if (expectedGeneration != null && expectedGeneration != generation) return@post
                failureQueued = true
                release()
            }
            onGiveUp(reason)
        }
    }

    // Reads an unsigned little-endian 16-bit value starting at i.
    private fun le16(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

    // Reads a little-endian 32-bit value starting at i; the top byte sets the sign.
    private fun le32(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8) or
            ((b[i + 2].toInt() and 0xFF) shl 16) or ((b[i + 3].toInt() and 0xFF) shl 24)

    companion object {
        /**
         * Number of tile decoders to run, derived from the most concurrent
         * video/avc decoder instances any codec reports.
         */
        fun tileBudget(): Int {
            var count = 0
            try {
                for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                    if (info.isEncoder) continue
                    if (info.supportedTypes.any { it.equals("video/avc", true) }) {
                        count = maxOf(
                            count, info.getCapabilitiesForType("video/avc").maxSupportedInstances,
                        )
                    }
                }
            } catch (_: Exception) {
                // a failed probe falls back to the default budget below
            }
            // Example: 8 reported instances give 6, 3 give 1 raised to 2, and 20 give 18 capped at
            // 6.
            if (count <= 0) return 4
            // keep two instances in reserve
            return (count - 2).coerceIn(2, 6)
        }
    }

}
