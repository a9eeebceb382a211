/*
 * Keeps the phone clipboard in step with a remote peer, sending local text or images out and
 * holding what arrives so it can be copied back. A one-second poller on the main thread watches
 * the clipboard timestamp and calls sendCurrent, which reads the clip and hands the network work
 * to a single background thread. Incoming images arrive as start, chunk and done signals, are put
 * together by a collector, checked, written to app storage and exposed through Compose state. A
 * generation counter, bumped by cancel and bind, lets any late async result see that it is stale
 * and drop itself.
 */
package com.zenrelix.remote

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class MobileClipboard(private val context: Context, private val sig: Signaling) {
    private val board = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private val main = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so image saves and outgoing sends run one at a time, in the order they
     * were queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    // Bumped on every cancel; async work only applies its result while the value is unchanged.
    private val generation = AtomicLong()
    /**
     * These flags are volatile because the worker thread reads them inside the send predicates
     * while the main thread writes them.
     */
    @Volatile private var foreground = false
    @Volatile private var sending = false
    @Volatile private var session: RemoteSession? = null
    @Volatile private var supportsImage = false
    private var collector: ClipboardImageCollector? = null
    private var timeout: Runnable? = null
    /**
     * Timestamp of the last clip this class sent or wrote; -1 means none, so the poller does not
     * push the same clip twice.
     */
    private var lastStamp = -1L
    /**
     * The file last placed on the clipboard, kept safe from the pruning of old images.
     */
    private var copiedImage: File? = null
    var enabled by mutableStateOf(false); private set
    var text by mutableStateOf<String?>(null); private set
    var image by mutableStateOf<File?>(null); private set
    var imageSupported by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    var status by mutableStateOf(""); private set

    // Checks once a second whether the local clipboard changed and pushes it when it did.
    private val poller = object : Runnable {
        override fun run() {
            if (foreground && enabled && canSend && !sending) {
                val stamp = board.primaryClipDescription?.timestamp ?: -1L
                if (stamp >= 0 && stamp != lastStamp) sendCurrent()
            }
            // Reschedules itself even when it skipped a check; only close removes it.
            main.postDelayed(this, 1_000)
        }
    }

    init { main.post(poller) }
    /**
     * Runs the action at once on the main thread, otherwise posts it there, so Compose state is
     * only changed on the main thread.
     */
    private fun ui(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else main.post(action)
    }

    @Synchronized fun bind(next: RemoteSession?) {
        // Cancelling first bumps the generation, so results still in flight for the old session
        // are thrown away.
        cancel()
        session = next; supportsImage = false; ui { text = null; image = null; imageSupported = false; status = ""; lastStamp = -1L }
        if (next != null) sendSignal("clipboard_caps", JSONObject().put("image_v1", true))
    }
    fun foreground(value: Boolean) { foreground = value; if (!value) cancel() }
    fun changeEnabled(value: Boolean) { enabled = value; if (value) sendCurrent() else cancel() }

    fun receiveText(value: String) {
        // The limit counts UTF-8 bytes, not characters: 400,000 three-byte characters make
        // 1,200,000 bytes and are dropped without any status.
        if (value.toByteArray().size > 1_048_576) return
        val gen = generation.get()
        ui { if (generation.get() == gen) { text = value; image = null; if (enabled && foreground) copyIncoming() } }
    }

    @Synchronized fun signal(kind: String, payload: JSONObject) {
        when (kind) {
            "host_caps" -> {
                // Only a JSON boolean true counts; a string "true" leaves image support off.
                supportsImage = payload.opt("clipboard_image_v1") == true
                val supported = supportsImage
                ui { imageSupported = supported }
                if (supportsImage) sendSignal("clipboard_caps", JSONObject().put("image_v1", true))
            }
            "clipboard_image_start" -> {
                // A second start is ignored while a transfer is open, so only one incoming image
                // is built at a time.
                if (session == null || !supportsImage || !canSend || !foreground || collector != null) return
                collector = ClipboardImageCollector.start(payload) ?: return
                armTimeout(collector!!.id)
            }
            "clipboard_image_chunk" -> {
                val current = collector ?: return
                if (session == null || !supportsImage || !canSend || !foreground || payload.opt("id") != current.id) return
                // Every good chunk re-arms the 30-second timer, so the timeout measures the gap
                // between chunks, not the whole transfer; one bad chunk drops the transfer.
                if (!current.append(payload)) { collector = null; ui { status = "图片数据无效，请重新复制" } } else armTimeout(current.id)
            }
            "clipboard_image_done" -> {
                val current = collector ?: return
                if (session == null || !supportsImage || !canSend || !foreground || payload.opt("id") != current.id) return
                // The collector and timer are cleared before finish, so a late timeout cannot
                // report a transfer that has already ended.
                collector = null; timeout?.let(main::removeCallbacks)
                val png = current.finish()
                if (png == null || !validPng(png)) { ui { status = "图片不完整或尺寸过大" }; return }
                val gen = generation.get()
                io.execute {
                    try {
                        val dir = File(context.filesDir, "clipboard").apply { mkdirs() }
                        // Requires 32 MiB of headroom beyond the image: a 2,000,000-byte PNG needs
                        // more than 35,554,432 usable bytes.
                        if (dir.usableSpace <= png.size + 32L * 1024 * 1024) throw IllegalStateException("手机空间不足")
                        val file = File(dir, "clipboard-${UUID.randomUUID()}.png")
                        file.writeBytes(png)
                        ui {
                            if (generation.get() == gen) {
                                image = file; text = null; status = "已收到电脑图片"; if (enabled && foreground) copyIncoming()
                                // Keep the eight newest images, never deleting the ones still in use.
                                dir.listFiles().orEmpty().sortedByDescending { it.lastModified() }.drop(8).forEach { if (it != copiedImage && it != image) it.delete() }
                            } else file.delete()
                        }
                    } catch (error: Exception) { ui { if (generation.get() == gen) status = "图片保存失败：${error.message}" } }
                }
            }
        }
    }

    fun sendCurrent() {
        if (!canSend || !foreground || sending) return
        // Reading the clipboard can throw, for example when access is denied, so the failure
        // becomes a status message.
        val clip = runCatching { board.primaryClip }.getOrElse { status = "无法读取剪贴板，请重新复制后再试"; return }
        if (clip == null || clip.itemCount == 0) { status = "剪贴板为空"; return }
        // Recorded before the checks below, so a clip that is rejected is not retried by the
        // poller every second.
        lastStamp = clip.description.timestamp
        val item = clip.getItemAt(0)
        val uri = item.uri
        // The item counts as an image if the clip says so or the content resolver reports an image
        // type for its URI.
        val isImage = uri != null && (clip.description.hasMimeType("image/*") || runCatching { context.contentResolver.getType(uri)?.startsWith("image/") == true }.getOrDefault(false))
        val value = item.text?.toString()
        val active = session ?: return
        if (isImage && !supportsImage) { status = "电脑端尚不支持图片剪贴板，请安装配套更新"; return }
        if (!isImage && (value == null || value.toByteArray().size > 1_048_576)) { status = "剪贴板没有可同步的文字或图片"; return }
        // The sending flag blocks both the poller and further manual sends until the worker
        // finishes or a cancel happens.
        val gen = generation.get(); sending = true; busy = true
        io.execute {
            try {
        if (!isImage) {
            val payload = JSONObject().put("to", active.peerId).put("call_id", active.callId).put("text", value)
            // The predicate lets sendBounded give up if a cancel, a session change, going to the
            // background or losing control happens while it waits.
            if (!sig.sendBounded("clipboard_text", payload) { generation.get() == gen && session === active && foreground && canSend }) error("Check failed.")
        } else {
            // readImage decodes and re-encodes the source, so any decodable format is sent as PNG.
            val png = context.contentResolver.openInputStream(uri!!)?.use(::readImage) ?: error("无法读取图片")
            val id = UUID.randomUUID().toString()
            fun send(kind: String, payload: JSONObject) {
                val frame = JSONObject().put("to", active.peerId).put("call_id", active.callId).put("kind", kind).put("payload", payload)
                if (!sig.sendBounded("signal", frame) { generation.get() == gen && session === active && foreground && canSend }) error("连接中断")
            }
            // The start frame carries the size and a hash before any data.
            send("clipboard_image_start", JSONObject().put("id", id).put("mime", "image/png").put("size", png.size).put("sha256", ShareWire.hash(png)))
            var offset = 0
            // Slices of ShareWire.CHUNK bytes; if CHUNK were 100,000, a 250,000-byte PNG would go
            // at offsets 0, 100,000 and 200,000, and the last slice would be 50,000 bytes.
            while (offset < png.size) {
                val next = minOf(png.size, offset + ShareWire.CHUNK)
                send("clipboard_image_chunk", JSONObject().put("id", id).put("offset", offset).put("data_b64", Base64.getEncoder().encodeToString(png.copyOfRange(offset, next))))
                offset = next
            }
            send("clipboard_image_done", JSONObject().put("id", id))
        }
        ui { if (generation.get() == gen) status = if (isImage) "已发送图片剪贴板" else "已发送文字剪贴板" }
            } catch (error: Exception) { ui { if (generation.get() == gen) status = "剪贴板发送失败：${error.message}" } }
            finally { ui { if (generation.get() == gen) { sending = false; busy = false } } }
        }
    }

    private fun validPng(data: ByteArray): Boolean {
        // The first eight bytes must match the standard PNG signature.
        if (data.size < 8 || !data.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(),'P'.code.toByte(),'N'.code.toByte(),'G'.code.toByte(),13,10,26,10))) return false
        // Bounds-only decoding reads the width and height without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        // 4000×4000 is exactly 16,000,000 and passes; 4001×4000 fails.
        return options.outWidth > 0 && options.outHeight > 0 && options.outWidth.toLong() * options.outHeight <= 16_000_000
    }

    private fun readImage(input: InputStream): ByteArray {
        // Both write overloads enforce ShareWire.MAX_IMAGE, so the source stream and the
        // re-encoded output are each capped.
        class LimitedBuffer : ByteArrayOutputStream() {
            override fun write(b: Int) { if (size() >= ShareWire.MAX_IMAGE) throw IOException("图片超过 8 MB"); super.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) { if (len > ShareWire.MAX_IMAGE - size()) throw IOException("图片超过 8 MB"); super.write(b, off, len) }
        }
        val buffer = LimitedBuffer()
        input.copyTo(buffer, 64 * 1024)
        val original = buffer.toByteArray()
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(original, 0, original.size, options)
        val pixels = options.outWidth.toLong() * options.outHeight
        if (options.outWidth <= 0 || options.outHeight <= 0 || pixels > 16_000_000) error("图片尺寸超过上限")
        val runtime = Runtime.getRuntime()
        // Heap headroom: the maximum heap minus what is in use now, which is total minus free.
        val available = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()
        // At four bytes per pixel, a 12,000,000-pixel image needs 48 MB, so this passes only with
        // more than 144 MB of headroom.
        if (pixels * 4 >= available / 3) error("手机内存不足，请缩小图片")
        val bitmap = BitmapFactory.decodeByteArray(original, 0, original.size) ?: error("无法解码图片")
        // PNG is lossless, so the quality value has no effect; recycle runs in finally so pixel
        // memory is freed even when encoding fails or is too large.
        return try { LimitedBuffer().also { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "图片编码失败" } }.toByteArray() } finally { bitmap.recycle() }
    }

    fun copyIncoming() {
        val file = image
        if (file != null) {
            // The FileProvider authority is built from the package name, so the file is shared as
            // a content URI instead of a file path.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            board.setPrimaryClip(ClipData.newUri(context.contentResolver, "ZenreLix 图片", uri))
            copiedImage = file
        } else board.setPrimaryClip(ClipData.newPlainText("ZenreLix", text ?: return))
        // Taking the new timestamp stops the poller from sending the clip just written back to the
        // peer.
        lastStamp = board.primaryClipDescription?.timestamp ?: -1L
        status = "已复制，可粘贴到其他 App"
    }

    /**
     * Bumping the generation makes every pending ui block, save and send predicate treat its work
     * as stale.
     */
    @Synchronized fun cancel() { generation.incrementAndGet(); sending = false; collector = null; timeout?.let(main::removeCallbacks); ui { busy = false } }
    /**
     * Sending is allowed only in control mode, and only while control is either not yet known or
     * actually held.
     */
    val canSend get() = session?.let { it.mode == "control" && (!it.controlKnown || it.hasControl) } == true
    /**
     * shutdownNow interrupts the worker, and later work cannot be queued.
     */
    fun close() { cancel(); main.removeCallbacks(poller); io.shutdownNow() }
    private fun sendSignal(kind: String, payload: JSONObject) { val active = session ?: return; sig.send("signal", JSONObject().put("to", active.peerId).put("call_id", active.callId).put("kind", kind).put("payload", payload)) }
    /**
     * Each call replaces the previous timer; the callback checks the id, so an old timer cannot
     * drop a newer transfer.
     */
    private fun armTimeout(id: String) { timeout?.let(main::removeCallbacks); timeout = Runnable { synchronized(this) { if (collector?.id == id) { collector = null; status = "图片剪贴板接收超时" } } }; main.postDelayed(timeout!!, 30_000) }
}
