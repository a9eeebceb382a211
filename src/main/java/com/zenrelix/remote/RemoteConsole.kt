/*
 * Drives a remote command-line terminal over the signaling channel and exposes Compose state for
 * the UI. A host_caps message passed to receive records whether the host supports the console.
 * open then sends console_open with a fresh terminal ID and arms an 8-second main-thread timeout.
 * receive handles console_opened, console_output and console_exit only for the current terminal
 * ID, building output through ConsoleTranscript. Public methods synchronize on the instance, and
 * the timeout takes the same lock, so state changes are serialized.
 */
package com.zenrelix.remote

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class RemoteConsole(private val sig: Signaling, private val session: RemoteSession) {
    var supported by mutableStateOf(false)
        private set
    var interruptSupported by mutableStateOf(false)
        private set
    var opened by mutableStateOf(false)
        private set
    var opening by mutableStateOf(false)
        private set
    var output by mutableStateOf("")
        private set
    var hostOS by mutableStateOf("")
        private set
    var shell by mutableStateOf("")
        private set
    var status by mutableStateOf("电脑端尚未启用独立终端，请安装配套更新")
        private set

    /**
     * This is non-null while a terminal is opening or open. send drops messages while it is null,
     * so close must send console_close before clearing it.
     */
    private var terminalID: String? = null
    private var transcript = ConsoleTranscript()
    private val main = Handler(Looper.getMainLooper())
    private var timeout: Runnable? = null

    /**
     * Control is allowed in control mode unless control status is known and not held.
     */
    val canControl: Boolean get() = session.mode == "control" && (!session.controlKnown || session.hasControl)

    @Synchronized fun open() {
        // Calling open again while a terminal is pending or open does nothing.
        if (!supported || !canControl || terminalID != null) return
        val id = UUID.randomUUID().toString()
        // The ID must be set before send, which attaches it to the payload.
        terminalID = id; transcript = ConsoleTranscript(); output = ""; opening = true; opened = false
        status = "正在连接远端终端…"
        send("console_open", JSONObject().put("version", 1).put("shell", "default").put("cols", 100).put("rows", 30))
        // Gives up if the host has not confirmed the terminal in time.
        val guard = Runnable { synchronized(this) { if (terminalID == id && opening) { close(); status = "终端连接超时，请确认电脑端已更新" } } }
        timeout = guard; main.postDelayed(guard, 8000)
    }
    @Synchronized fun sendLine(text: String): Boolean {
        if (!opened || !canControl || text.contains('\u0000')) return false
        // Lines over 8192 UTF-8 bytes are rejected; a newline is appended afterwards, so the sent
        // text can be one byte larger.
        val bytes = text.toByteArray(Charsets.UTF_8); if (bytes.size > 8192) return false
        send("console_input", JSONObject().put("text", "$text\n")); return true
    }
    @Synchronized fun interrupt() { if (opened && canControl && interruptSupported) send("console_interrupt") }
    @Synchronized fun controlChanged() { if (!canControl) { close(); status = "已失去控制权，终端已关闭" } }
    @Synchronized fun close() {
        if (terminalID != null) { send("console_close"); status = "终端已关闭" }
        // The ID is cleared only after the close message is sent, and any pending timeout is
        // cancelled.
        terminalID = null; opening = false; opened = false
        timeout?.let { main.removeCallbacks(it) }; timeout = null
    }
    @Synchronized fun receive(kind: String, raw: JSONObject?) {
        if (raw == null) return
        if (kind == "host_caps") {
            // Capabilities may sit under a caps object or at the top level; os falls back to the
            // top-level field, lowercased and capped at 32 characters.
            val caps = raw.optJSONObject("caps") ?: raw
            hostOS = caps.optString("os", raw.optString("os")).lowercase(Locale.ROOT).take(32)
            supported = caps.optBoolean("console_v1")
            interruptSupported = caps.optBoolean("console_interrupt")
            if (!supported) close()
            // The idle status is updated only when no session is active.
            if (!opened && !opening) status = if (supported) "已就绪" else "电脑端尚未启用独立终端，请安装配套更新"
            return
        }
        // Any terminal message that arrives after control is lost closes the console.
        if (!canControl) { controlChanged(); return }
        val id = terminalID
        // Messages for another or stale terminal ID are ignored.
        if (id == null || raw.optString("terminal_id") != id) return
        when (kind) {
            "console_opened" -> if (opening) {
                timeout?.let { main.removeCallbacks(it) }; timeout = null; opening = false
                // Only a literal boolean true counts as success; otherwise the host's error is
                // shown, capped at 256 characters.
                if (raw.opt("ok") == true) {
                    opened = true
                    // Characters below code 32 are stripped and the shell name is capped at 80
                    // characters.
                    shell = raw.optString("shell").filter { it.code >= 32 }.take(80)
                    status = "已连接 · 远端命令行"
                } else { close(); status = raw.optString("error", "电脑端拒绝打开终端").take(256) }
            }
            "console_output" -> if (opened) {
                val seq = ShareWire.count(raw, "seq") ?: return
                val text = raw.opt("text") as? String ?: return
                // seq must be present and positive, and a false from transcript.append closes the
                // terminal.
                if (seq <= 0L) return
                if (!transcript.append(seq, text)) {
                    close(); status = "输出顺序异常或数据过大，请重新连接"
                } else output = transcript.text
            }
            "console_exit" -> {
                // The host ended the session, so state is cleared directly without sending
                // console_close.
                terminalID = null; opened = false; opening = false
                timeout?.let { main.removeCallbacks(it) }
                status = "终端已退出"
            }
        }
    }
    private fun send(kind: String, p: JSONObject = JSONObject()) {
        val id = terminalID ?: return
        // Each message is wrapped as a signal to the session's peer and call, with the terminal ID
        // added to its payload.
        sig.send("signal", JSONObject().put("to", session.peerId).put("call_id", session.callId).put("kind", kind).put("payload", p.put("terminal_id", id)))
    }
}
