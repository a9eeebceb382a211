/*
 * Stand-in for a remote Windows PC's agent, reached only through the signalling stand-in (no UDP:
 * video goes over the WebSocket). It accepts a call, sends host_caps, monitors and control_state,
 * draws a real JPEG desktop (body tag 0x01) and a new one on each nack, serves a real temporary
 * folder as C:\ (fs_list, fs_get, uploads), keeps clipboard text both ways and takes clipboard
 * images, answers selected_files_request, win_list and set_focus_window, echoes console input as
 * console output, and records every input, signal and call it gets for a test to read back.
 */
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class PcStandIn(val id: String, val name: String, private val server: () -> SignalServer) {
    private class Upload(val file: File, val size: Long, val out: FileOutputStream) { var received = 0L }

    /** The folder that stands for C:\; `desktop` is C:\Users\Public\Desktop (%DESKTOP%). */
    val folder: File = Files.createTempDirectory(File("target").absoluteFile.apply { mkdirs() }.toPath(), "pc-$id").toFile()
    val desktop = File(folder, "Users/Public/Desktop").apply { mkdirs() }
    val inputs = CopyOnWriteArrayList<JSONObject>()
    val signals = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val calls = CopyOnWriteArrayList<JSONObject>()
    val uploads = CopyOnWriteArrayList<File>()
    val clipboardImages = CopyOnWriteArrayList<ByteArray>()
    val consoleInputs = CopyOnWriteArrayList<String>()
    val nacks = AtomicInteger()
    @Volatile var accept = true
    @Volatile var grantControl = true
    @Volatile var clipboard = ""
    @Volatile var controlHolder = ""
    @Volatile var focus = 0L
    /** Windows paths of the files selected on this PC, for selected_files_request. */
    val selection = CopyOnWriteArrayList(listOf("C:\\Users\\Public\\Desktop\\报表.txt"))
    val windows = CopyOnWriteArrayList(listOf(window(101, "计费系统", "billing.exe"), window(102, "记事本", "notepad.exe")))
    /** Live calls: call id → app id. */
    private val live = LinkedHashMap<String, String>()
    private val receiving = HashMap<String, Upload>()
    private val images = HashMap<String, ByteArrayOutputStream>()
    private val terminals = HashMap<String, Int>()
    private var monitor = 0
    private var frames = 0

    init {
        File(desktop, "报表.txt").writeText("营业额 12800\n会员 356\n")
        File(desktop, "资料").mkdirs()
        File(desktop, "资料/说明.txt").writeText("机器 $id 的说明\n")
    }

    private fun window(id: Long, title: String, exe: String) =
        JSONObject().put("id", id).put("title", title).put("exe", exe).put("w", 1280).put("h", 720)

    @Synchronized fun receive(type: String, o: JSONObject) {
        val call = o.optString("call_id")
        when (type) {
            "call" -> accept(call, o)
            "signal" -> onSignal(call, o.optString("kind"), o.optJSONObject("payload") ?: JSONObject())
            "input" -> onInput(call, o)
            "bye" -> live.remove(call)
            "fs_list" -> list(call, o)
            "fs_get" -> get(call, o)
            "file_xfer_start", "file_xfer_chunk", "file_xfer_done" -> upload(type, o)
            "clipboard_text" -> clipboard = o.optString("text")
        }
    }

    private fun accept(call: String, o: JSONObject) {
        calls.add(o)
        if (!accept) {
            reply(call, "call_response", JSONObject().put("accepted", false).put("reason", "电脑端拒绝了连接"))
            return
        }
        val app = o.optString("from")
        live[call] = app
        val control = grantControl && o.optString("mode") == "control"
        reply(call, "call_response", JSONObject().put("accepted", true).put("permissions", JSONObject().put("control", control)))
        signal(call, "host_caps", JSONObject().put("os", "windows").put("text", true).put("text_clipboard", true)
            .put("win_focus", true).put("desktop_switch", true).put("selected_files_v1", true)
            .put("clipboard_image_v1", true).put("console_v1", true).put("console_interrupt", true))
        signal(call, "monitors", monitors())
        if (control) controlHolder = app
        signal(call, "control_state", JSONObject().put("holder", controlHolder))
    }

    private fun monitors() = JSONObject().put("count", 2).put("index", monitor).put("w", 1920).put("h", 1080).put("dpi", 96)

    private fun onSignal(call: String, kind: String, p: JSONObject) {
        signals.add(kind to p)
        val terminal = p.optString("terminal_id")
        when (kind) {
            "nack" -> { nacks.incrementAndGet(); sendJpeg() }
            "req_control" -> { controlHolder = live[call] ?: return; broadcastControl() }
            "release_control" -> if (controlHolder == live[call]) { controlHolder = ""; broadcastControl() }
            "selected_files_request" -> {
                val files = selection.mapNotNull { path -> local(path)?.takeIf { it.isFile }?.let {
                    JSONObject().put("path", path).put("name", it.name).put("size", it.length()).put("dir", false) } }
                signal(call, "selected_files_result", if (files.isEmpty()) JSONObject().put("request_id", p.optString("request_id"))
                    .put("ok", false).put("error", "请先在电脑上选中文件")
                    else JSONObject().put("request_id", p.optString("request_id")).put("ok", true).put("files", JSONArray(files)))
            }
            "clipboard_image_start" -> images[p.optString("id")] = ByteArrayOutputStream()
            "clipboard_image_chunk" -> images[p.optString("id")]?.write(Base64.getDecoder().decode(p.optString("data_b64")))
            "clipboard_image_done" -> images.remove(p.optString("id"))?.let { clipboardImages.add(it.toByteArray()) }
            "console_open" -> {
                terminals[terminal] = 0
                signal(call, "console_opened", JSONObject().put("terminal_id", terminal).put("ok", true).put("shell", "cmd.exe"))
            }
            "console_input", "console_interrupt" -> {
                val seq = (terminals[terminal] ?: return) + 1
                terminals[terminal] = seq
                val text = if (kind == "console_input") p.optString("text").also { consoleInputs.add(it) } else "^C\r\n"
                signal(call, "console_output", JSONObject().put("terminal_id", terminal).put("seq", seq).put("text", text))
            }
            "console_close" -> if (terminals.remove(terminal) != null) signal(call, "console_exit", JSONObject().put("terminal_id", terminal))
        }
    }

    private fun broadcastControl() = live.keys.forEach { signal(it, "control_state", JSONObject().put("holder", controlHolder)) }

    private fun onInput(call: String, o: JSONObject) {
        inputs.add(o)
        when (o.optString("kind")) {
            "win_list" -> signal(call, "win_list_resp", JSONObject().put("focus", focus)
                .put("wins", JSONArray(windows.map { JSONObject(it.toString()).put("fg", it.optLong("id") == focus).put("min", false) })))
            "set_focus_window" -> {
                val target = windows.firstOrNull { it.optLong("id") == o.optLong("id") }
                focus = target?.optLong("id") ?: 0L
                signal(call, "win_state", JSONObject().put("state", if (target == null) "closed" else "focused")
                    .put("id", focus).put("title", target?.optString("title") ?: "").put("crop", target != null))
            }
            "set_monitor" -> { monitor = Math.floorMod(o.optInt("index"), 2); signal(call, "monitors", monitors()); sendJpeg() }
        }
    }

    /** Maps C:\… (or %DESKTOP%) onto the folder; other drives and ".." are refused. */
    fun local(path: String): File? {
        if (path == "%DESKTOP%") return desktop
        if (!Regex("[Cc]:(\\\\.*)?").matches(path)) return null
        val parts = path.substring(2).split('\\').filter { it.isNotEmpty() }
        return if (parts.any { it == ".." || it == "." }) null else File(folder, parts.joinToString("/"))
    }

    private fun list(call: String, o: JSONObject) {
        val path = o.optString("path")
        val reply = JSONObject().put("req_id", o.optString("req_id")).put("path", path)
        val dir = local(path)
        val entries = when {
            path.isEmpty() -> listOf(JSONObject().put("name", "C:").put("dir", true).put("size", 0).put("path", "C:\\"))
            dir == null || !dir.isDirectory -> return reply(call, "fs_list_resp", reply.put("error_code", "not_found").put("error", "路径不存在"))
            else -> dir.listFiles().orEmpty().sortedBy { it.name }.map {
                JSONObject().put("name", it.name).put("dir", it.isDirectory).put("size", if (it.isFile) it.length() else 0)
                    .put("path", path.trimEnd('\\') + "\\" + it.name)
            }
        }
        reply(call, "fs_list_resp", reply.put("entries", JSONArray(entries)))
    }

    /** Sends a file's real bytes: file_xfer_start, 64 KiB chunks, file_xfer_done. */
    private fun get(call: String, o: JSONObject) {
        val file = local(o.optString("src_path"))?.takeIf { it.isFile } ?: return
        val xfer = Random.nextLong(1, Long.MAX_VALUE)
        val bytes = file.readBytes()
        reply(call, "file_xfer_start", JSONObject().put("xfer_id", xfer).put("name", file.name).put("size", bytes.size)
            .put("dest_dir", o.optString("dest_dir")))
        for (offset in bytes.indices step 65536) reply(call, "file_xfer_chunk", JSONObject().put("xfer_id", xfer).put("offset", offset)
            .put("data_b64", Base64.getEncoder().encodeToString(bytes.copyOfRange(offset, minOf(bytes.size, offset + 65536)))))
        reply(call, "file_xfer_done", JSONObject().put("xfer_id", xfer).put("ok", true).put("sent", bytes.size))
    }

    /** Stores the app's upload in dest_dir; a file that arrives short or not ok is deleted. */
    private fun upload(type: String, o: JSONObject) {
        val xfer = o.opt("xfer_id")?.toString() ?: return
        when (type) {
            "file_xfer_start" -> {
                val name = o.optString("name").takeIf { it.isNotEmpty() && it.none { c -> c in "\\/:*?\"<>|" } && it != ".." } ?: return
                val dir = local(o.optString("dest_dir"))?.takeIf { it.isDirectory } ?: return
                receiving[xfer] = File(dir, name).let { Upload(it, o.optLong("size"), it.outputStream()) }
            }
            "file_xfer_chunk" -> {
                val up = receiving[xfer] ?: return
                if (o.optLong("offset") != up.received) { receiving.remove(xfer); up.out.close(); up.file.delete(); return }
                val data = Base64.getDecoder().decode(o.optString("data_b64"))
                up.out.write(data); up.received += data.size
            }
            "file_xfer_done" -> {
                val up = receiving.remove(xfer) ?: return
                up.out.close()
                if (o.optBoolean("ok") && up.received == up.size) uploads.add(up.file) else up.file.delete()
            }
        }
    }

    private fun reply(call: String, type: String, o: JSONObject) { server().fromPc(id, call, type, o) }
    private fun signal(call: String, kind: String, payload: JSONObject) =
        reply(call, "signal", JSONObject().put("kind", kind).put("payload", payload))

    /** Sends a signal to every live call. */
    @Synchronized fun sendSignal(kind: String, payload: JSONObject) = live.keys.forEach { signal(it, kind, payload) }

    @Synchronized fun sendBody(body: ByteArray) = live.keys.forEach { server().binaryFromPc(id, it, body) }

    /** Draws the desktop (windows, taskbar, a marker that moves each frame) as a 1280×720 JPEG. */
    @Synchronized fun sendJpeg() {
        System.setProperty("java.awt.headless", "true")
        val image = BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB)
        with(image.createGraphics()) {
            color = Color(0x1E, 0x5A, 0x9C); fillRect(0, 0, 1280, 720)
            windows.forEachIndexed { i, w ->
                color = if (w.optLong("id") == focus) Color.WHITE else Color(0xDD, 0xDD, 0xDD); fillRect(120 + i * 300, 100 + i * 80, 640, 400)
                color = Color(0x2B, 0x57, 0x9A); fillRect(120 + i * 300, 100 + i * 80, 640, 32)
            }
            color = Color(0x20, 0x20, 0x20); fillRect(0, 680, 1280, 40)
            color = Color.ORANGE; fillRect(40 + (frames++ * 37) % 1160, 600 - monitor * 300, 40, 40)
            dispose()
        }
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        sendBody(ByteArray(9).also { it[0] = 0x01 } + jpeg)
    }

    /** An H.264 access unit (Annex B), body tag 0x02 with LE32 width and height. */
    fun sendH264(annexB: ByteArray, w: Int, h: Int) = sendBody(byteArrayOf(0x02) + le32(w) + le32(h) + annexB)

    /** s16le PCM, body tag 0x10 with LE16 rate/100 and the channel count. */
    fun sendAudio(pcm: ByteArray, rate: Int, channels: Int) =
        sendBody(byteArrayOf(0x10, (rate / 100).toByte(), (rate / 100 shr 8).toByte(), channels.toByte(), 0, 0, 0, 0, 0) + pcm)

    /** A grid packet (it starts with its own tag 0x07). */
    fun sendGrid(packet: ByteArray) = sendBody(packet)

    private fun le32(v: Int) = ByteArray(4) { (v shr (8 * it)).toByte() }

    @Synchronized fun sendClipboardText(text: String) {
        clipboard = text
        live.keys.forEach { reply(it, "clipboard_text", JSONObject().put("text", text)) }
    }

    @Synchronized fun sendClipboardImage(png: ByteArray) {
        val id = UUID.randomUUID().toString()
        val sha = MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) }
        sendSignal("clipboard_image_start", JSONObject().put("id", id).put("mime", "image/png").put("size", png.size).put("sha256", sha))
        for (offset in png.indices step 65536) sendSignal("clipboard_image_chunk", JSONObject().put("id", id).put("offset", offset)
            .put("data_b64", Base64.getEncoder().encodeToString(png.copyOfRange(offset, minOf(png.size, offset + 65536)))))
        sendSignal("clipboard_image_done", JSONObject().put("id", id))
    }

    /** Ends every call from the PC's side. */
    @Synchronized fun hangUp() {
        live.keys.toList().forEach { reply(it, "bye", JSONObject().put("reason", "host_close")) }
        live.clear()
    }
}
