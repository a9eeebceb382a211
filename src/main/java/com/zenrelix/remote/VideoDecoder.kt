/*
 * Decodes H.264 (AVC) chunks onto the given Surface with an asynchronous MediaCodec whose
 * callbacks run on a private handler thread. Each decode call copies its chunk and gives it the
 * next presentation timestamp, then feeds it straight to a free input buffer or, failing that,
 * queues it (at most 8). Input-buffer callbacks drain that queue first and otherwise record the
 * free index. Frames with a positive echo value are remembered by timestamp, so a later render
 * report for that timestamp passes the echo and the current elapsed time to onFrameRendered. A
 * size change rebuilds the codec, and public release ends it all.
 */
package com.zenrelix.remote

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import kotlin.collections.ArrayDeque

class VideoDecoder(
    private val surface: Surface,
    private val onFrameRendered: (Long, Long) -> Unit = { _, _ -> },
    private val onFrameDropped: () -> Unit = {},
    private val onAnyFrameRendered: () -> Unit = {},
    private val onDecoderFailure: () -> Unit = onFrameDropped,
) {
    private val lock = Any()
    private val thread = HandlerThread("h264dec").apply { start() }
    private val handler = Handler(thread.looper)
    @Volatile private var codec: MediaCodec? = null

    private val availableInputs = ArrayDeque<Int>()
    private val pending = ArrayDeque<Frame>()
    private val echoes = LinkedHashMap<Long, Long>()
    private var nextPtsUs = 1L
    @Volatile private var closed = false
    private var width = 0
    private var height = 0

    @Synchronized
    fun decode(src: ByteArray, off: Int, len: Int, width: Int, height: Int, echoMs: Long = -1L) {
        // Rejects calls after release, empty or negative sizes and out-of-range slices; comparing
        // off with src.size - len avoids overflowing off + len, e.g. size 10, off 4, len 7 gives 4
        // > 3 and is dropped.
        if (closed || width <= 0 || height <= 0 || len <= 0 ||
            off < 0 || off > src.size - len
        ) return
        ensureCodec(width, height)
        val c = codec ?: return
        var backlogFull = false
        synchronized(lock) {
            // The chunk is copied so later changes to src cannot alter a queued frame; a negative
            // echoMs falls back to scanning the chunk.
            val frame = Frame(
                data = src.copyOfRange(off, off + len),
                ptsUs = nextPtsUs++,
                echoMs = if (echoMs >= 0) echoMs else H264Nal.findEcho(src, off, len),
            )
            val input = availableInputs.removeFirstOrNull()
            if (input != null) {
                feed(c, input, frame)
            } else if (pending.size < 8) {
                pending.addLast(frame)
            } else {
                backlogFull = true
            }
        }
        // The drop callback runs after lock is released, so caller code never runs while lock is
        // held.
        if (backlogFull) onFrameDropped()
    }

    private fun ensureCodec(width: Int, height: Int) {
        // A live codec with unchanged dimensions is reused; anything else tears down the old codec
        // but keeps the handler thread.
        if (codec != null && width == this.width && height == this.height) return
        release(keepThread = true)
        this.width = width
        this.height = height
        var created: MediaCodec? = null
        try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { created = it }
            c.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(mc: MediaCodec, index: Int) {
                    // Events from a codec that has since been replaced or released are ignored by
                    // comparing against the current codec.
                    if (mc != codec || closed) return
                    synchronized(lock) {
                        val frame = pending.removeFirstOrNull()
                        if (frame != null) feed(mc, index, frame) else availableInputs.addLast(index)
                    }
                }

                override fun onOutputBufferAvailable(mc: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                    if (mc != codec || closed) return
                    try {
                        mc.releaseOutputBuffer(index, true)
                    } catch (_: Exception) {
                        onFrameDropped()
                    }
                }

                override fun onOutputFormatChanged(mc: MediaCodec, format: MediaFormat) = Unit

                override fun onError(mc: MediaCodec, e: MediaCodec.CodecException) {
                    if (mc != codec || closed) return
                    onDecoderFailure()
                }
            }, handler)
            c.setOnFrameRenderedListener({ mc, presentationTimeUs, _ ->
                if (mc != codec || closed) return@setOnFrameRenderedListener
                onAnyFrameRendered()
                val echo = synchronized(lock) { echoes.remove(presentationTimeUs) }
                if (echo != null) onFrameRendered(echo, SystemClock.elapsedRealtime())
            }, handler)
            c.configure(format, surface, null, 0)
            // Assigned before start so callbacks fired once the codec starts already pass the mc
            // == codec check.
            codec = c
            c.start()
        } catch (_: Exception) {
            codec = null
            try {
                created?.release()
            } catch (_: Exception) {
            }
            if (!closed) onDecoderFailure()
        }
    }

    /** Must be called while [lock] is held. */
    private fun feed(c: MediaCodec, index: Int, frame: Frame) {
        // Failures are caught so a bad frame is dropped instead of escaping the codec callback.
        try {
            val input = c.getInputBuffer(index) ?: return
            input.clear()
            input.put(frame.data)
            // Only positive echo values are tracked, so zero behaves like no echo.
            if (frame.echoMs > 0) {
                echoes[frame.ptsUs] = frame.echoMs
                // Insertion order makes this evict the oldest entries, capping the map at 128
                // timestamps whose frames never reported rendering.
                while (echoes.size > 128) echoes.remove(echoes.keys.first())
            }
            c.queueInputBuffer(index, 0, frame.data.size, frame.ptsUs, 0)
        } catch (_: Exception) {
            echoes.remove(frame.ptsUs)
            if (!closed) onFrameDropped()
        }
    }

    @Synchronized
    fun release() {
        closed = true
        release(keepThread = false)
    }

    private fun release(keepThread: Boolean) {
        // Clearing codec first makes in-flight callbacks from the old instance return early.
        val old = codec
        codec = null
        try {
            old?.stop()
        } catch (_: Exception) {
        }
        try {
            old?.release()
        } catch (_: Exception) {
        }
        synchronized(lock) {
            availableInputs.clear()
            pending.clear()
            echoes.clear()
        }
        if (!keepThread) thread.quitSafely()
    }

    private data class Frame(val data: ByteArray, val ptsUs: Long, val echoMs: Long)
}
