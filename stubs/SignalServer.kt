/*
 * Stand-in for the signalling server behind wss://signal.example/ws. An app registers with its
 * control id and the token its login gave (answered with hello); a call is checked against the
 * grants the account service issued, echoed to the app with its new call id and handed to the PC
 * stand-in it names. After that, text frames (signal, input, bye, files, clipboard) and binary
 * frames ([0xFE][9-byte PC id][body]) go between the two for that call id.
 */
package stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class SignalServer(private val account: AccountService, private val pcs: Map<String, PcStandIn>) {
    private class Call(val id: String, val app: String, val pc: String)

    /** App ids in the order they registered. */
    val registered = CopyOnWriteArrayList<String>()
    /** Every text frame a registered app sent, with its "type". */
    val fromApp = CopyOnWriteArrayList<JSONObject>()
    private val apps = ConcurrentHashMap<String, WebSocket>()
    private val calls = ConcurrentHashMap<String, Call>()
    private val callCount = AtomicInteger()
    private val gate = Object()
    @Volatile private var paused = false
    @Volatile private var closed = false

    fun online(appId: String) = apps.containsKey(appId)
    fun drop(appId: String) { apps.remove(appId)?.close(1001, "server restart") }
    fun shutdown() { closed = true; apps.keys.toList().forEach(::drop); resume() }
    /** Stops reading the apps' frames until resume(), so their sockets' send queues fill up. */
    fun pause() { paused = true }
    fun resume() = synchronized(gate) { paused = false; gate.notifyAll() }

    /** Sends a frame to an app as the server. */
    fun push(appId: String, frame: JSONObject) = apps[appId]?.send(frame.toString()) == true
    fun push(appId: String, bytes: ByteArray) = apps[appId]?.send(bytes.toByteString()) == true

    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        private var id = ""

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(gate) { while (paused) gate.wait() }
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (o.optString("type") == "register") {
                if (closed || !account.signalTokenValid(o.optString("id"), o.optString("token"))) {
                    webSocket.send(error("身份无效，请重新登录")); webSocket.close(4001, "unauthorized"); return
                }
                id = o.optString("id"); apps[id] = webSocket; registered.add(id)
                webSocket.send(JSONObject().put("type", "hello").put("id", id).toString())
            } else if (id.isNotEmpty() && apps[id] === webSocket) {
                fromApp.add(o); route(id, webSocket, o)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null); apps.remove(id, webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { apps.remove(id, webSocket) }
    })

    private fun error(message: String) = JSONObject().put("type", "error").put("message", message).toString()

    private fun route(app: String, ws: WebSocket, o: JSONObject) {
        val type = o.optString("type")
        if (type == "call") {
            val to = o.optString("to")
            val pc = pcs[to]?.takeIf { account.device(to)?.online == true } ?: return run { ws.send(error("设备不在线")) }
            if (account.grantFor(o.optString("grant"), app, to, o.optString("password"), o.optString("mode")) == null) {
                ws.send(error("授权无效或已过期")); return
            }
            val call = Call("c-${callCount.incrementAndGet()}", app, to).also { calls[it.id] = it }
            ws.send(JSONObject().put("type", "call").put("seq", o.opt("seq")).put("call_id", call.id).toString())
            pc.receive("call", JSONObject(o.toString()).put("from", app).put("call_id", call.id))
            return
        }
        // Everything else names its PC and call; log_upload and the like stop here.
        val call = calls[o.optString("call_id")]?.takeIf { it.app == app && it.pc == o.optString("to") } ?: return
        if (type == "bye") calls.remove(call.id)
        pcs[call.pc]?.receive(type, JSONObject(o.toString()).put("from", app))
    }

    /** A PC's text frame to the app on the other end of callId. */
    fun fromPc(pc: String, callId: String, type: String, o: JSONObject): Boolean {
        val call = calls[callId]?.takeIf { it.pc == pc } ?: return false
        if (type == "bye") calls.remove(callId)
        return apps[call.app]?.send(o.put("type", type).put("from", pc).put("call_id", callId).toString()) == true
    }

    /** A PC's binary body to the app, in the [0xFE][9-byte PC id][body] envelope. */
    fun binaryFromPc(pc: String, callId: String, body: ByteArray): Boolean {
        val call = calls[callId]?.takeIf { it.pc == pc } ?: return false
        return apps[call.app]?.send((byteArrayOf(0xFE.toByte()) + pc.toByteArray(Charsets.US_ASCII) + body).toByteString()) == true
    }
}
