package com.zenrelix.remote

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

private const val TAG = "Signaling"

/**
 * The signalling WebSocket. Text frames are JSON objects {"type": name, …fields}; binary frames
 * ([0xFE][9-byte sender id][body]) are handed on whole. Once the socket opens it sends
 * Msg.Register with the device id and token, and it counts as connected when the server answers
 * Msg.Hello. A drop that close() did not ask for redials by itself, 1 s after the first drop and
 * backing off to 15 s. The callbacks run on the socket's reader thread in arrival order; the
 * callers synchronise for themselves.
 */
class Signaling(
    private val onText: (String, JSONObject) -> Unit,
    private val onBinary: (ByteArray) -> Unit,
    private val onOpen: () -> Unit,
    private val onClose: (String) -> Unit,
) {
    private val client = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "signaling").apply { isDaemon = true } }
    private val sequence = WireSequence()
    @Volatile private var socket: WebSocket? = null
    private var retry: ScheduledFuture<*>? = null
    private var backoffMs = 1000L
    private var url = ""
    private var id = ""
    private var token = ""
    @Volatile var connected = false
        private set

    @Synchronized fun connect(url: String, deviceId: String, token: String) {
        this.url = url; id = deviceId; this.token = token; backoffMs = 1000L
        drop(); open()
    }

    /** Closes for good: no onClose and no redial until the next connect. */
    @Synchronized fun close() { url = ""; drop() }

    /** Dials at once when the socket is down; a socket that is open or opening is left alone. */
    @Synchronized fun reconnectNow() {
        if (url.isEmpty() || socket != null) return
        retry?.cancel(false); open()
    }

    fun reserveSequence(): Long = sequence.next()

    fun send(type: String, body: JSONObject): Boolean {
        val s = socket?.takeIf { connected } ?: return false
        return s.send(frame(type, body))
    }

    /**
     * Sends while check() holds, waiting while more than QUEUE_LIMIT bytes wait in the socket's
     * queue (OkHttp fails a socket whose queue passes 16 MiB). False once check() fails or the
     * socket is gone.
     */
    fun sendBounded(type: String, body: JSONObject, check: () -> Boolean): Boolean {
        val text = frame(type, body)
        val size = text.toByteArray(Charsets.UTF_8).size
        while (check()) {
            val s = socket?.takeIf { connected } ?: return false
            if (s.queueSize() + size <= QUEUE_LIMIT) return s.send(text)
            Thread.sleep(10)
        }
        return false
    }

    private fun frame(type: String, body: JSONObject): String {
        val names = body.names()?.let { a -> Array(a.length()) { a.getString(it) } } ?: emptyArray()
        return JSONObject(body, names).put("type", type).toString()
    }

    private fun open() {
        val register = JSONObject().put("type", Msg.Register).put("id", id).put("token", token).toString()
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (webSocket === current()) webSocket.send(register)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket !== socket) return
                val o = runCatching { JSONObject(text) }.getOrNull() ?: return
                val type = o.optString("type")
                if (type == Msg.Hello) { opened(webSocket); return }
                // A frame whose xfer_id cannot be read exactly is dropped.
                if (runCatching { ShareWire.preserveTransferID(text, o) }.isFailure) return
                deliver { onText(type, o) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (webSocket === socket) deliver { onBinary(bytes.toByteArray()) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                lost(webSocket, reason.ifEmpty { "closed $code" })
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                lost(webSocket, t.message ?: t.javaClass.simpleName)
            }
        })
    }

    @Synchronized private fun current() = socket

    private fun opened(webSocket: WebSocket) {
        synchronized(this) {
            if (webSocket !== socket || connected) return
            connected = true; backoffMs = 1000L
        }
        deliver(onOpen)
    }

    private fun lost(webSocket: WebSocket, reason: String) {
        synchronized(this) {
            if (webSocket !== socket) return
            socket = null; connected = false
            if (url.isNotEmpty()) {
                retry = timer.schedule(Runnable { synchronized(this) { if (socket == null && url.isNotEmpty()) open() } },
                    backoffMs, TimeUnit.MILLISECONDS)
                backoffMs = minOf(backoffMs * 2, 15_000L)
            }
        }
        Log.i(TAG, "signalling lost: $reason")
        deliver { onClose(reason) }
    }

    private fun drop() {
        retry?.cancel(false); retry = null
        val s = socket
        socket = null; connected = false
        s?.close(1000, null)
    }

    /** A handler's exception is logged here, so it cannot fail the socket's reader. */
    private inline fun deliver(action: () -> Unit) {
        try { action() } catch (e: Exception) { Log.w(TAG, "signalling handler failed", e) }
    }

    private companion object {
        const val QUEUE_LIMIT = 4L * 1024 * 1024
    }
}
