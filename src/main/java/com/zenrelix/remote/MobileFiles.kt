/*
 * Moves files between the phone and the computer of the bound remote session over the signaling
 * channel. Imported and downloaded files each sit alone in a random-UUID folder under a private
 * transfers directory. The code also lists remote folders, downloads one file or a confirmed batch
 * selected on the computer, and uploads phone files as base64 chunks. Compose state fields report
 * progress and are mostly written through ui on the main thread. A shared generation counter is
 * bumped by every new transfer and by cancel, which makes stale uploads and completion callbacks
 * stop. handle and signal take incoming messages, and any exception in handle cancels the
 * transfer.
 */
package com.zenrelix.remote

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayDeque
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import org.json.JSONObject

class MobileFiles(private val context: Context, private val sig: Signaling) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs imports and uploads one after another, so their file reads never
     * overlap on this executor.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * beginDownload, upload and cancel increment this; an upload keeps the value it started with
     * and stops once the counter moves on.
     */
    private val generation = AtomicLong()
    /**
     * Each stored file gets its own subdirectory, so reload scans exactly one level down and
     * remove deletes the whole parent folder.
     */
    private val root = File(context.filesDir, "transfers").apply { mkdirs() }
    /**
     * These are volatile because the io thread reads them in uploadFile and in the sendUpload
     * predicate.
     */
    @Volatile private var session: RemoteSession? = null
    /**
     * This mirrors busy but is written at once, so guards see a transfer start before the posted
     * busy update reaches the UI.
     */
    @Volatile private var active = false
    var local by mutableStateOf<List<PhoneFile>>(emptyList()); private set
    var entries by mutableStateOf<List<ComputerFile>>(emptyList()); private set
    var path by mutableStateOf(""); private set
    var busy by mutableStateOf(false); private set
    var loading by mutableStateOf(false); private set
    var progress by mutableStateOf(0f); private set
    var status by mutableStateOf(""); private set
    var selectionConfirmation by mutableStateOf<List<SelectedRemoteFile>>(emptyList()); private set
    var receivedForShare by mutableStateOf<List<PhoneFile>>(emptyList()); private set

    /**
     * This is the callback for a single download. It runs on the main thread after the file is
     * saved, and cancel or the next completion clears it.
     */
    private var pendingCompletion: ((PhoneFile) -> Unit)? = null
    /**
     * This holds the id of the outstanding selected-files request; results with any other
     * request_id are ignored.
     */
    private var selectionRequest: String? = null
    /**
     * The accepted selections are downloaded one at a time, each file_xfer_done starting the next,
     * while finished files build up in selectedReceived.
     */
    private val selectedQueue = ArrayDeque<SelectedRemoteFile>()
    private val selectedReceived = ArrayList<PhoneFile>()
    private var selectedBatch = false

    val clipboard = MobileClipboard(context, sig)

    init {
        reload()
    }

    /**
     * Holds the state of the single incoming download. Bytes go to a cache-dir partial file that
     * is renamed to destination only after the ledger confirms completion.
     */
    private data class Receiver(
        val id: String,
        val temporary: File,
        val destination: File,
        val stream: FileOutputStream,
        val ledger: ReceiveLedger,
    )

    private var selectionSupported = false
    /**
     * The random token is sent as dest_dir in fs_get, and file_xfer_start must echo both it and
     * the requested name.
     */
    private var requested: ComputerFile? = null; private var token: String? = null
    /**
     * A non-null requestedPath means a directory listing is pending. listRequestID identifies the
     * newest request.
     */
    private var requestedPath: String? = null; private var listRequestID: String? = null
    private var receiver: Receiver? = null; private var timeout: Runnable? = null
    private var listTimeout: Runnable? = null; private var posix = false
    /**
     * Keyed by call id so bind can replay a host's capabilities when that call is bound again.
     */
    private val hostCapabilities = LinkedHashMap<String, JSONObject>()

    val boundPeerID: String? get() = session?.peerId
    val boundCallID: String? get() = session?.callId
    /**
     * Example: with mode "control" and controlKnown false this is true; with controlKnown true and
     * hasControl false it is false; with no session it is false.
     */
    val canTransfer get() = session?.let { it.mode == "control" && (!it.controlKnown || it.hasControl) } == true
    val connected: Boolean get() = session != null

    /**
     * Runs inline when already on the main thread, otherwise posts, which keeps posted actions in
     * submission order.
     */
    private fun ui(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else main.post(action)
    }

    /**
     * The session is compared by identity when the action runs, so updates from an old session are
     * dropped after a rebind.
     */
    private fun uiFor(s: RemoteSession, action: () -> Unit) = ui { if (session === s) action() }

    private fun updateBusy(value: Boolean) {
        active = value
        ui { busy = value }
    }

    /**
     * Does nothing for the same session. Otherwise it cancels, resets per-session listing and
     * capability state, then replays any remembered capabilities for the new call through signal,
     * which restores selectionSupported and posix.
     */
    @Synchronized fun bind(next: RemoteSession?) {
        if (session === next) return
        cancel()
        session = next
        clipboard.bind(next)
        requestedPath = null
        posix = false
        selectionSupported = false
        listTimeout?.let(main::removeCallbacks)
        ui { entries = emptyList(); path = ""; loading = false }
        val callId = next?.callId ?: return
        val caps = hostCapabilities[callId] ?: return
        signal("host_caps", caps)
    }

    /**
     * A null payload keeps the earlier entry. Once more than 32 calls are stored, the map is
     * cleared to just the current one, e.g. the 33rd distinct call leaves one entry.
     */
    @Synchronized fun rememberHostCapabilities(callID: String, payload: JSONObject?) {
        payload?.let { hostCapabilities[callID] = it }
        if (hostCapabilities.size > 32) {
            hostCapabilities.clear()
            payload?.let { hostCapabilities[callID] = it }
        }
    }

    fun reportStatus(message: String) = ui { status = message }

    fun foreground(value: Boolean) {
        clipboard.foreground(value)
        if (!value) cancel()
    }

    /**
     * Can run on the io thread. Nested directories are skipped, and names are sorted
     * case-insensitively before being published through ui.
     */
    fun reload() {
        val files = (root.listFiles() ?: emptyArray()).flatMap { (it.listFiles() ?: emptyArray()).toList() }
            .filter(File::isFile)
            .map { PhoneFile(it) }
            .sortedBy { it.name.lowercase() }
        ui { local = files }
    }

    /**
     * Only content URIs are accepted. The copy runs on io into a cache-dir partial file and is
     * then renamed into a fresh UUID folder; any failure deletes both the partial file and that
     * folder.
     */
    fun importFile(uri: Uri) {
        if (uri.scheme != "content") { ui { status = "请选择可共享的文件" }; return }
        io.execute {
            var destinationDirectory: File? = null
            var temporary: File? = null
            try {
                // Falls back to a random name when the provider gives no display name.
                val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "file-${UUID.randomUUID()}"
                if (!ShareWire.safeName(name)) throw IllegalArgumentException("文件名不受支持")
                destinationDirectory = File(root, UUID.randomUUID().toString())
                destinationDirectory.mkdirs()
                val destination = File(destinationDirectory, name)
                temporary = File(context.cacheDir, "import-${UUID.randomUUID()}.partial")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    temporary.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            // Checked before every 64 KiB write, so the import stops once free
                            // space is at or below 32 MiB.
                            if (root.usableSpace <= 32 * 1024 * 1024) throw IllegalStateException("手机空间不足")
                            out.write(buffer, 0, n)
                        }
                    }
                } ?: throw IllegalStateException("无法打开文件")
                if (!temporary.renameTo(destination)) throw IllegalStateException("保存失败")
                reload()
                ui { status = "已导入，可发送到已连接的电脑" }
            } catch (error: Exception) {
                temporary?.delete()
                destinationDirectory?.deleteRecursively()
                ui { status = "导入失败：${error.message}" }
            }
        }
    }

    /**
     * Ignored while a transfer is active. Deleting the parent removes the file's UUID folder.
     */
    fun remove(file: PhoneFile) {
        if (active) return
        if (file.file.parentFile?.deleteRecursively() == true) reload()
    }

    /**
     * A new req_id makes every earlier response stale. The 15-second timeout runs on the main
     * thread and clears the loading state only if this is still the latest pending request.
     */
    @Synchronized fun list(newPath: String) {
        val cs = session ?: return
        if (!canTransfer) return
        val reqId = UUID.randomUUID().toString()
        listRequestID = reqId
        requestedPath = newPath
        ui { path = newPath; entries = emptyList(); loading = true }
        val request = route(cs).put("path", newPath).put("req_id", reqId)
        sig.send("fs_list", request)
        listTimeout?.let(main::removeCallbacks)
        listTimeout = Runnable {
            synchronized(this) {
                if (listRequestID == reqId && requestedPath != null) {
                    requestedPath = null
                    loading = false
                    status = "目录请求超时，请确认电脑端支持文件传输"
                }
            }
        }.also { main.postDelayed(it, 15_000) }
    }

    /**
     * Needs an idle state, no open confirmation, control, and host support. The request travels
     * inside a generic signal, and the answer comes back through signal as selected_files_result;
     * armTimeout cancels after 60 seconds if nothing arrives.
     */
    @Synchronized fun requestSelectedFiles() {
        val cs = session ?: return
        if (active || selectionConfirmation.isNotEmpty() || !canTransfer) return
        // Only hosts advertising selected_files_v1 can answer this request.
        if (!selectionSupported) {
            ui { status = "电脑端需更新后才能接收远控画面中选中的文件；也可在电脑文件列表中下载" }
            return
        }
        val requestID = UUID.randomUUID().toString()
        selectionRequest = requestID
        updateBusy(true)
        ui { status = "正在读取电脑上选中的文件…" }
        val payload = route(cs).put("kind", "selected_files_request")
            .put("payload", JSONObject().put("request_id", requestID).put("limit", 20))
        sig.send("signal", payload)
        armTimeout()
    }

    @Synchronized fun dismissSelection() { selectionConfirmation = emptyList() }

    /**
     * Clears the dialog first, then starts a batch with a reset received list. Later downloads are
     * chained from file_xfer_done through nextSelected.
     */
    @Synchronized fun confirmSelection() {
        val accepted = selectionConfirmation
        dismissSelection()
        if (accepted.isEmpty() || active || !canTransfer) return
        selectedBatch = true
        selectedReceived.clear(); receivedForShare = emptyList()
        selectedQueue.addAll(accepted)
        nextSelected()
    }

    /**
     * If control is lost mid-batch, the whole batch is cancelled rather than skipping to the next
     * file.
     */
    @Synchronized private fun nextSelected() {
        if (!canTransfer) { cancel(); return }
        val next = selectedQueue.pollFirst() ?: return
        beginDownload(ComputerFile(next.name, false, next.size), next.path)
    }

    fun consumeShare() { receivedForShare = emptyList() }

    /**
     * Directories and names rejected by safeName are refused. The source is the entry's remotePath
     * when given, otherwise the current path joined with its name.
     */
    @Synchronized fun download(entry: ComputerFile, onComplete: ((PhoneFile) -> Unit)? = null) {
        if (!canTransfer || active || entry.directory || !ShareWire.safeName(entry.name)) return
        pendingCompletion = onComplete
        beginDownload(entry, entry.remotePath ?: ShareWire.join(path, entry.name))
    }

    /**
     * Bumping generation stops any running upload. The download itself begins only when a
     * file_xfer_start echoing this token arrives in handle.
     */
    @Synchronized private fun beginDownload(entry: ComputerFile, source: String) {
        val cs = session ?: return
        if (!canTransfer || active || entry.directory) return
        generation.incrementAndGet()
        val transferToken = "%ZENRELIX_ANDROID%:${UUID.randomUUID()}"
        requested = entry; token = transferToken; updateBusy(true)
        ui { progress = 0f; status = "等待电脑发送 ${entry.name}…" }
        val request = route(cs).put("src_path", source).put("dest_dir", transferToken)
        sig.send("fs_get", request)
        armTimeout()
    }

    @Synchronized fun upload(file: PhoneFile, destination: String) {
        val cs = session ?: return
        if (!canTransfer || active) return
        updateBusy(true)
        // The captured generation ties this upload to this call; any later transfer or cancel ends
        // its loop.
        val itemGeneration = generation.incrementAndGet(); ui { progress = 0f; status = "发送 ${file.name}…" }
        io.execute { uploadFile(file, itemGeneration, cs, destination) }
    }

    /**
     * Sends start, then offset-tagged base64 chunks of up to 64 KiB, then done. The random id is
     * at least 1 and below 2^53 − 1.
     */
    private fun uploadFile(file: PhoneFile, itemGeneration: Long, cs: RemoteSession, destination: String) {
        val transferID = Random.nextLong(1, 9007199254740991L)
        var ok = false; var sent = 0L
        try {
            file.file.inputStream().use { input ->
                val start = JSONObject().put("name", file.name).put("size", file.size)
                    .put("chunk", ShareWire.CHUNK).put("dest_dir", destination).put("p2p", false)
                if (!sendUpload(cs, transferID, itemGeneration, "file_xfer_start", start)) throw IllegalStateException()
                val buffer = ByteArray(ShareWire.CHUNK)
                // The loop also ends when control is lost, which leaves sent short of the file
                // size.
                while (generation.get() == itemGeneration && canTransfer) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    val chunk = JSONObject().put("offset", sent)
                        .put("data_b64", Base64.getEncoder().encodeToString(buffer.copyOf(read)))
                    if (!sendUpload(cs, transferID, itemGeneration, "file_xfer_chunk", chunk)) {
                        throw IllegalStateException()
                    }
                    sent += read
                    // Example: a 131072-byte file reports 0.5 after the first chunk, and an empty
                    // file reports 1.
                    val fraction = if (file.size > 0) sent.toFloat() / file.size else 1f
                    ui { if (generation.get() == itemGeneration) progress = fraction }
                }
                // The upload counts as complete only if it is still current, still has control,
                // and sent exactly the recorded size.
                ok = generation.get() == itemGeneration && sent == file.size && canTransfer
                if (generation.get() == itemGeneration) {
                    val done = JSONObject().put("ok", ok).put("sent", sent)
                    ok = sendUpload(cs, transferID, itemGeneration, "file_xfer_done", done) && ok
                }
            }
        } catch (_: Exception) {
            ok = false
        }
        // On failure the computer is sent ok=false with the bytes sent so far.
        if (!ok) sig.send("file_xfer_done", route(cs).put("xfer_id", transferID).put("ok", false).put("sent", sent))
        // The final status is applied only if no newer transfer or cancel has happened since.
        ui {
            synchronized(this) {
                if (generation.get() == itemGeneration) {
                    updateBusy(false); status = if (ok) "已发送，请在电脑端确认保存" else "发送中断，请重试"
                }
            }
        }
    }

    /**
     * The Boolean result of sendBounded is treated as whether the message went out.
     */
    private fun sendUpload(
        cs: RemoteSession,
        transferID: Long,
        itemGeneration: Long,
        type: String,
        payload: JSONObject,
    ): Boolean = sig.sendBounded(type, route(cs, payload).put("xfer_id", transferID)) {
        // Stop sending once this upload is superseded or the session changes.
        generation.get() == itemGeneration && session === cs && canTransfer
    }

    /**
     * Every kind is forwarded to the clipboard first. A selected_files_result must match the
     * outstanding request id, and an error text is cut to 256 characters. A null decode shows the
     * selection limits, and a valid list opens the confirmation only if the session is unchanged.
     */
    @Synchronized fun signal(kind: String, payload: JSONObject?) {
        clipboard.signal(kind, payload ?: JSONObject())
        if (kind == "selected_files_result") {
            val message = payload ?: return
            val cs = session ?: return
            if (selectionRequest == null || message.optString("request_id") != selectionRequest) return
            selectionRequest = null; timeout?.let(main::removeCallbacks); updateBusy(false)
            if (!canTransfer) { cancel(); return }
            if (message.opt("ok") != true) {
                ui { status = message.optString("error", "无法读取选中文件").take(256) }
                return
            }
            val files = message.optJSONArray("files")?.let { SelectedRemoteFile.decode(it) }
            if (files == null) {
                ui { status = "请先选中普通文件，每次最多20个、合计1GB；文件夹请先压缩" }
                return
            }
            uiFor(cs) { selectionConfirmation = files }
            return
        }
        if (kind != "host_caps") return
        // The capabilities arrive either wrapped in a "caps" object or directly.
        val wireCaps = payload?.takeIf { it.has("caps") }?.optJSONObject("caps")
        // Example: {"caps":{"selected_files_v1":true,"os":"linux"}} gives selectionSupported true
        // and posix true. If "caps" is not an object, the top-level fields are read instead.
        selectionSupported = wireCaps?.optBoolean("selected_files_v1", false) ?: payload?.optBoolean("selected_files_v1", false) ?: false
        posix = listOf("macos", "linux").contains(wireCaps?.optString("os") ?: payload?.optString("os"))
        // A POSIX host's root listing that is already shown with an empty path is relabelled "/".
        if (posix && requestedPath == null && entries.isNotEmpty() && path.isEmpty()) ui { path = "/" }
    }

    /**
     * Any exception in a branch cancels the whole transfer and shows its message.
     */
    @Synchronized fun handle(type: String, o: JSONObject) {
        // Accept only messages from the bound peer and call.
        val cs = session ?: return
        if (o.optString("from") != cs.peerId || o.optString("call_id") != cs.callId) return
        try {
        when (type) {
            "fs_list_resp" -> {
                val requestedContainer = requestedPath ?: ""
                val containerPath = if (o.has("path")) o.optString("path") else requestedContainer
                val reqId = o.optString("req_id")
                // Example: with req_id present, only the latest listRequestID matches. Without it,
                // a response for "D:" matches only while "D:" is the pending path.
                val exact = if (reqId.isNotEmpty()) reqId == listRequestID
                    else requestedPath != null && containerPath == requestedPath
                if (requestedPath == null || !exact) return
                ShareWire.directoryError(o)?.let { message ->
                    requestedPath = null
                    listTimeout?.let(main::removeCallbacks)
                    uiFor(cs) { loading = false; status = message }
                    return
                }
                val rows = o.optJSONArray("entries") ?: return
                // Oversized listings are dropped silently, so the 15-second timeout reports them.
                if (rows.length() > 20000) return
                val parsed = (0 until rows.length()).mapNotNull { i ->
                    rows.optJSONObject(i)?.let {
                        val name = it.opt("name") as? String ?: return@mapNotNull null
                        val directory = it.opt("dir") as? Boolean ?: return@mapNotNull null
                        // At the root, drive names such as "C:" skip the safeName check. Rows
                        // without a string name or a Boolean dir are dropped.
                        val windowsDrive = containerPath.isEmpty() && directory &&
                            Regex("[A-Za-z]:").matches(name)
                        if (!windowsDrive && !ShareWire.safeName(name)) return@mapNotNull null
                        ComputerFile(name, directory, ShareWire.count(it, "size") ?: 0L, ShareWire.entryTarget(it))
                    }
                }.sortedWith(compareByDescending<ComputerFile> { it.directory }.thenBy { it.name.lowercase() })
                requestedPath = null; listTimeout?.let(main::removeCallbacks)
                uiFor(cs) { entries = parsed; loading = false; path = if (posix && containerPath.isEmpty()) "/" else containerPath }
            }
            "file_xfer_start" -> {
                // Accepted only for the requested download, with no receiver open, a matching
                // token and name, and a size equal to the listed size. It throws if fewer than 32
                // MiB would remain after the file.
                val wanted = requested ?: return
                if (!canTransfer || receiver != null) return
                if (o.opt("dest_dir") != token || o.opt("name") != wanted.name) return
                val transferID = ShareWire.id(o) ?: return
                val size = ShareWire.count(o, "size") ?: return
                if (!ShareWire.safeName(wanted.name) || size != wanted.size) return
                if (size > root.usableSpace - 32 * 1024 * 1024) throw IllegalStateException("手机空间不足")
                val temporary = File(context.cacheDir, "download-${UUID.randomUUID()}.partial")
                // The destination folder is created only in file_xfer_done, just before the
                // rename.
                val destination = File(File(root, UUID.randomUUID().toString()), wanted.name)
                receiver = Receiver(transferID, temporary, destination, temporary.outputStream(), ReceiveLedger(size))
                uiFor(cs) { status = "接收 ${wanted.name}…" }
                armTimeout()
            }
            "file_xfer_chunk" -> {
                val current = receiver ?: return
                if (ShareWire.id(o) != current.id) return
                val offset = ShareWire.count(o, "offset") ?: throw IllegalStateException("无效偏移")
                val encoded = o.opt("data_b64") as? String ?: throw IllegalStateException("无效数据")
                // Base64 of 65536 bytes is 87384 characters, so this cap allows one full 64 KiB
                // chunk.
                if (encoded.length > 90000 || !canTransfer) throw IllegalStateException()
                val bytes = Base64.getDecoder().decode(encoded)
                if (!current.ledger.accept(offset, bytes.size)) throw IllegalStateException("文件数据不完整")
                // Bytes are appended in arrival order. The offset only feeds the ledger check
                // above.
                current.stream.write(bytes)
                val fraction = if (current.ledger.total > 0) current.ledger.received.toFloat() / current.ledger.total else 1f
                uiFor(cs) { if (receiver === current) progress = fraction }
                // The timer is re-armed per chunk, so 60 seconds is the limit on silence, not on
                // total time.
                armTimeout()
            }
            "file_xfer_done" -> {
                val current = receiver ?: return
                if (ShareWire.id(o) != current.id) return
                // A missing sent count becomes -1, and losing control makes the result false;
                // either way, completion needs the ledger to agree with the sender's ok and count.
                val completed = if (canTransfer) current.ledger.complete(o.opt("ok") == true, ShareWire.count(o, "sent") ?: -1L) else false
                if (!completed) throw IllegalStateException("下载未完成")
                current.stream.close()
                current.destination.parentFile?.mkdirs()
                if (!current.temporary.renameTo(current.destination)) throw IllegalStateException("保存失败")
                // State is cleared and active reset before the batch continues, because
                // beginDownload refuses to start while active.
                receiver = null; requested = null; token = null; updateBusy(false)
                timeout?.let(main::removeCallbacks); reload()
                if (selectedBatch) {
                    selectedReceived.add(PhoneFile(current.destination))
                    if (selectedQueue.isNotEmpty()) { nextSelected(); return }
                    selectedBatch = false
                    // The last file of a batch publishes all received files at once for sharing.
                    val received = selectedReceived.toList(); selectedReceived.clear()
                    uiFor(cs) {
                        progress = 1f; status = "已接收 ${received.size} 个文件，可选择应用打开"; receivedForShare = received
                    }
                    return
                }
                val completion = pendingCompletion
                pendingCompletion = null
                val finished = generation.get()
                uiFor(cs) {
                    // The callback is dropped if another transfer started or is running by the
                    // time this runs on the main thread.
                    if (generation.get() != finished || active) return@uiFor
                    progress = 1f
                    if (completion != null) { status = "下载完成，准备发送到目标电脑…"; completion(PhoneFile(current.destination)) }
                    else {
                        status = "下载完成，请选择应用打开或分享"
                        receivedForShare = listOf(PhoneFile(current.destination))
                    }
                }
            }
            "clipboard_text" -> {
                // Clipboard text is passed on only while the phone has control.
                if (canTransfer) {
                    (o.opt("text") as? String)?.let { clipboard.receiveText(it) }
                }
            }
        }
        } catch (e: Exception) {
            cancel()
            ui { status = "传输失败：${e.message ?: "数据不完整"}" }
        }
    }

    /**
     * One 60-second timer is shared by selection requests, download requests and chunks; each call
     * replaces the previous one. When it fires, it cancels only if a transfer is still active.
     */
    private fun armTimeout() {
        timeout?.let(main::removeCallbacks)
        timeout = Runnable {
            synchronized(this) {
                if (active) { cancel(); status = "传输超时，请重试" }
            }
        }.also { main.postDelayed(it, 60_000) }
    }

    /**
     * Resets batch, selection, receiver and timer state. The interruption status is shown only if
     * a transfer was active.
     */
    @Synchronized fun cancel() {
        clipboard.cancel()
        pendingCompletion = null; selectionRequest = null; selectedQueue.clear(); selectedReceived.clear(); selectedBatch = false
        ui { dismissSelection(); receivedForShare = emptyList() }
        // Invalidate in-flight uploads; completion callbacks accept only their exact generation.
        generation.incrementAndGet()
        // Errors on close are ignored, and the partial file is deleted.
        runCatching { receiver?.stream?.close() }
        receiver?.temporary?.delete(); receiver = null; requested = null; token = null
        timeout?.let(main::removeCallbacks); val wasActive = active; updateBusy(false)
        // Keep an already-saved file visible but delete any incomplete partial.
        if (wasActive) ui { status = "传输中断，已完成的手机文件仍保留" }
    }

    /**
     * After shutdownNow, the executor accepts no more imports or uploads.
     */
    fun close() { cancel(); clipboard.close(); io.shutdownNow() }
    /**
     * Adds peer and call addressing to the given object and returns that same object.
     */
    private fun route(cs: RemoteSession, o: JSONObject = JSONObject()) =
        o.put("to", cs.peerId).put("call_id", cs.callId)
}
