/*
 * Runs one viewing or control session with a single peer: it takes signals through ingestSignal
 * and binary data through handleBinary or the P2P callback into handleBody, decodes video as JPEG
 * frames or tiles, H.264 or grid packets, plays audio, and sends input, keyframe requests and
 * reports through Signaling or the P2P transport. Two main-looper runnables, started in init and
 * removed in close, send latency reports every 5 s and check every 500 ms for missing or stalled
 * video. Input passes through sendInput, which checks control permission unless forced, while
 * heldInputs records pressed buttons and keys so cancelInteraction can release them. The closed
 * flag, set once by close, makes most entry points return early.
 */
package com.zenrelix.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

private const val TAG = "RemoteSession"

// Android 主控会话:信令 / P2P 传输、视频(0x01 JPEG / 0x02 H.264 / 0x03 瓦片 / 0x07 网格)与音频接收、输入转发。
class RemoteSession(
    private val sig: Signaling,
    val callId: String,
    val peerId: String,
    private val myId: String = "",   // 本机 ID,跟 control_state 的 holder 比,判自己是否已是控制端
    relayHost: String = "", relayPort: Int = 0, relayToken: String = "",
    val mode: String = "control",
    initialPointerMode: PointerMode = PointerMode.Touchpad,
    private val savePointerMode: (PointerMode) -> Unit = {}
) {
    // Size of the remote picture, taken from the last decoded JPEG bitmap, the H.264 header, or a
    // grid header whose width and height are both positive; 0 until then.
    var remoteW by mutableStateOf(0); private set
    var remoteH by mutableStateOf(0); private set
    // Replaced by every control_state signal; a change also releases held input and drops the
    // remote cursor.
    var hasControl by mutableStateOf(mode == "control"); private set   // 控制模式默认能控
    var controlKnown by mutableStateOf(false); private set
    // 对端远程光标位置(cursor_pos),归一化坐标
    var remoteCursor by mutableStateOf<RemoteCursor?>(null); private set
    // Changed only through changePointerMode, which also stores the new value through
    // savePointerMode.
    var pointerMode by mutableStateOf(initialPointerMode); private set
    // Incremented by every cancelInteraction, so Compose readers see a new value each time held
    // input is released.
    var interactionEpoch by mutableStateOf(0); private set
    // These three are written only by updateCursor once CursorDisplayPolicy accepts the shape;
    // close resets the confirmed and hidden flags but leaves the last shape id.
    var cursorConfirmed by mutableStateOf(false); private set
    var cursorHidden by mutableStateOf(true); private set
    var cursorShapeID by mutableStateOf(32512); private set
    var muted by mutableStateOf(false); private set
    val console = RemoteConsole(sig, this)
    // Guards creating, feeding and releasing the AudioOut across the receive path, toggleMute,
    // setPresentationActive and close.
    private val audioLock = Any()
    private var hostOs = ""             // host_caps 上报的主机系统
    // Releasing held input before the switch keeps a press started under one mode from staying
    // down in the other; choosing the current mode returns early and saves nothing.
    @Synchronized fun changePointerMode(mode: PointerMode) {
        if (mode == pointerMode) return
        cancelInteraction()
        pointerMode = mode
        savePointerMode(mode)
    }
    // Sends a forced release for every held button and key, then bumps the epoch.
    @Synchronized fun cancelInteraction() {
        releaseInput()
        interactionEpoch++
    }
    fun toggleMute() {
        synchronized(audioLock) {
            // Unmuting creates no player; the next audio packet builds a new AudioOut.
            muted = !muted
            if (muted) { audio?.release(); audio = null }   // 静音:立即释放播放器
        }
    }
    private fun updateCursor(id: Int, hidden: Boolean) {
        // Both the cursor signal and the P2P cursor callback come through here; nothing changes
        // after close or when the policy rejects the id and hidden pair.
        if (closed || !CursorDisplayPolicy.accepts(id, hidden)) return
        cursorConfirmed = true
        cursorHidden = hidden
        cursorShapeID = id
    }
    // Set from the monitors signal, where the count is kept at 1 or more.
    var monitorCount by mutableStateOf(1); private set
    var monitorIndex by mutableStateOf(0); private set
    // 对端原生像素尺寸 + DPI。nativeW/nativeH 优先取 w/h,没有再取 native_w/native_h,都没有为 0(未知)。
    var nativeW by mutableStateOf(0); private set
    var nativeH by mutableStateOf(0); private set
    // Defaults to 96 and is kept at 1 or more when read from the monitors signal.
    var monitorDpi by mutableStateOf(96); private set
    // Capability flags from host_caps, false until that signal arrives; capText gates sendText and
    // capTextClipboard gates its clipboard path.
    var capText by mutableStateOf(false); private set
    var capTextClipboard by mutableStateOf(false); private set
    var capWinFocus by mutableStateOf(false); private set
    var capWgc by mutableStateOf(false); private set
    // 窗口列表 + 聚焦状态
    var windows by mutableStateOf<List<RemoteWindow>>(emptyList()); private set
    // 列表正在向 Host 请求;收到 win_list_resp 时清零。
    var windowsLoading by mutableStateOf(false); private set
    // Set from win_state, where a closed or exited state forces 0, and overwritten by the focus
    // field of each win_list_resp.
    var focusId by mutableStateOf(0L); private set
    var focusTitle by mutableStateOf(""); private set
    var focusState by mutableStateOf(""); private set
    var focusCrop by mutableStateOf(false); private set
    // 本机显示方案(只改画面放大/取景)。zoom 为用户手势倍率,实际渲染倍率 = baseZoom*zoom。
    // pan 归一化到"可移动余量",zoom<=1 时固定居中。
    var zoom by mutableStateOf(1f)           // 手势倍率
    var panX by mutableStateOf(0f)           // 归一化平移
    var panY by mutableStateOf(0f)
    var displayMode by mutableStateOf(DisplayMode.Fit); private set
    // Computed by displayGeometry from the display mode, viewport, remote and native sizes, DPI
    // and density.
    private var baseZoom by mutableStateOf(1f)
    val renderZoom get() = renderZoomFor(zoom)
    // Clamps baseZoom times the gesture factor to at least 0.05 and at most 16384 divided by the
    // larger viewport side; a 2048 px viewport therefore caps the render zoom at 8.
    fun renderZoomFor(userZoom: Float): Float =
        (baseZoom * userZoom).coerceIn(0.05f, (16384f / maxOf(viewportW, viewportH, 1)).coerceAtLeast(0.05f))
    private var viewportW = 1
    private var viewportH = 1
    private var displayDensity = 1f
    // Resets the gesture zoom to 1 and recenters; only Native and HostScale report (0, 0), the
    // other modes send no view size here.
    fun changeDisplayMode(mode: DisplayMode) {
        cancelInteraction()
        displayMode = mode
        zoom = 1f
        updateDisplayViewport(viewportW, viewportH, displayDensity, recenter = true)
        if (mode == DisplayMode.Native || mode == DisplayMode.HostScale) {
            reportViewSize(0, 0)
        }
    }
    // Pan is a fraction of the movable range with center (1 - 1/rz) / 2: at rz = 2 the center is
    // 0.25 and pan may range 0 to 0.5, while at rz at or below 1 the pan is pinned to the center,
    // which is 0 or negative.
    fun updateDisplayViewport(w: Int, h: Int, density: Float, recenter: Boolean = false) {
        viewportW = w; viewportH = h; displayDensity = density
        val geometry = displayGeometry(
            displayMode, w, h, remoteW, remoteH, nativeW, nativeH, monitorDpi, density
        )
        // A base zoom change beyond 0.001 recenters just like an explicit request, since the old
        // pan was measured against the old scale.
        val baseChanged = abs(baseZoom - geometry.baseZoom) > 0.001f
        baseZoom = geometry.baseZoom
        val rz = renderZoom
        val center = (1f - 1f / rz) / 2f
        if (recenter || baseChanged) { panX = center; panY = center }
        if (rz <= 1f) { panX = center; panY = center }
        else { panX = panX.coerceIn(0f, 1f - 1f / rz); panY = panY.coerceIn(0f, 1f - 1f / rz) }
    }

    // Computed once; the same value caps GridPacketParser and is sent as grid_max_tiles while grid
    // is offered.
    val gridBudget = GridDecoder.tileBudget()   // 设备可承受的网格解码上限,同时写进 codec_caps 告诉主控端
    // 网格解码:放弃时记原因 + 不再协商 grid + 回退整帧并请求关键帧
    val grid = GridDecoder({ reason ->
        gridGiveUpReason = reason
        // Resetting lastVideoSub to 0 is what lets the following freezeAndRequestIdr act, because
        // that method returns early for any subtype other than 0 or 2.
        gridEnabled = false; lastVideoSub = 0          // 网格永久降级,入口立刻只收整帧
        sendCodecCaps(false)                            // 停止继续请求网格
        freezeAndRequestIdr("网格解码不可用，切换整帧")
    }, { tiles, ranges -> sendTileNack(tiles, ranges) },  // 缺失瓦片 NACK
        ::onVideoRendered, ::onDecodedOutput, gridBudget)
    // Starts true and is set false only by the grid give-up callback; afterwards grid packets are
    // dropped and codec_caps offer grid off.
    private var gridEnabled = true
    var gridGiveUpReason by mutableStateOf(""); private set   // 网格解码器放弃原因(空=未放弃)
    // Holds JPEG frames and tiles for display; emptied when H.264 or grid video arrives and
    // replaced whole by each full JPEG frame.
    val tiles: SnapshotStateList<ScreenTile> = mutableStateListOf()

    // P2P/UDP 传输,不通时走 WS 信令
    private val p2p = P2PTransport(
        { kind, payload ->
            val p = JSONObject().put("to", peerId).put("call_id", callId).put("kind", kind).put("payload", payload)
            // Transport messages are wrapped as signals to the peer; received packets go to
            // handleBody from offset 0 without the 0xFE envelope, a damaged frame asks for a
            // keyframe, and cursor shapes go through updateCursor.
            sig.send("signal", p)
        },
        { body -> handleBody(body, 0, body.size) },
        { freezeAndRequestIdr("P2P 残缺帧") },
        { id, hidden -> updateCursor(id, hidden) }
    )
    // Runs the latency reporter and the recovery watchdog.
    private val main = Handler(Looper.getMainLooper())
    private val latencyLock = Any()
    // Ring of at most 128 timestamped lines, joined and uploaded by close.
    private val diagnostics = ArrayDeque<String>()
    private val startedMs = SystemClock.elapsedRealtime()
    // Starts at session start, so the watchdog's stall timers count from there before any frame is
    // decoded.
    @Volatile private var lastRenderedMs = startedMs
    var latencyMs by mutableStateOf(-1L); private set           // 累计平均(ms),-1=未测
    var latencyPeakMs by mutableStateOf(-1L); private set       // 累计峰值(ms)
    // Guarded by latencyLock; latencyMs and latencyPeakMs are computed from these totals, which
    // reportLatency clears every 5 s, so both reflect only the current window.
    private var latencySum = 0L; private var latencyMax = 0L; private var latencyN = 0
    // Only an echo strictly newer than this one is counted, so repeated or reordered echoes are
    // not sampled twice.
    private var lastEchoMs = 0L
    private var audio: AudioOut? = null              // 对端系统音,首个音频包到达时才创建
    // Time of the last grid packet carrying records, compared with lastRenderedMs to spot grid
    // data that yields no output.
    @Volatile private var lastGridVideoMs = 0L
    @Volatile private var closed = false

    private fun diagnostic(message: String) {
        synchronized(diagnostics) {
            // When full, the oldest line is dropped before appending.
            if (diagnostics.size >= 128) diagnostics.removeFirst()
            diagnostics.addLast("${SystemClock.elapsedRealtime() - startedMs}ms $message")
        }
    }
    // 每 5s 把本窗口的延迟 avg/max/n 以 lat_report 发给对端,然后清零;窗口内无样本则不发。
    private val reportLatency = object : Runnable {
        override fun run() {
            if (closed) return
            // The window is read and cleared in one locked step, while sending happens outside the
            // lock.
            val payload = synchronized(latencyLock) {
                if (latencyN == 0) null
                else JSONObject()
                    .put("avg", latencySum / latencyN).put("max", latencyMax).put("n", latencyN)
                    .also { latencySum = 0; latencyMax = 0; latencyN = 0 }                                     // 清窗口
            }
            if (payload != null) {
                diagnostic("latency avg=${payload.optLong("avg")} max=${payload.optLong("max")} n=${payload.optInt("n")}")
                sig.send("signal", JSONObject().put("to", peerId).put("call_id", callId)
                    .put("kind", "lat_report").put("payload", payload))
            }
            // Reschedules itself whether or not a report was sent; it stops only when the session
            // is closed or close removes it.
            main.postDelayed(this, 5_000L)
        }
    }
    // 黑屏自恢复:首帧迟迟未解码或 H.264 输出中断时请求关键帧;网格有数据却无解码输出时放弃网格。
    @Volatile private var decodedOutputSeen = false
    // Set with coerceAtLeast(1) so a start time is never confused with the 0 meaning no wait.
    @Volatile private var awaitIdrMs = 0L              // 非 0 = 正在定格等关键帧的起始时刻
    @Volatile private var lastVideoSub = 0             // 当前视频子类型:1=JPEG 2=H264 7=网格
    private var lastWatchdogRequestMs = 0L             // 恢复请求冷却
    // Runs every 500 ms: gives up grid decoding when grid data keeps arriving without output, and
    // asks for a keyframe when the first frame is missing or H.264 output has stopped.
    private val recoveryWatchdog = object : Runnable {
        override fun run() {
            if (closed) return
            val now = SystemClock.elapsedRealtime()
            // For example, 2 s after session start with no decoder output and no grid video, a
            // keyframe is requested.
            val firstFrameMissing = !decodedOutputSeen &&       // 还没有真实解码输出
                now - startedMs >= 2_000 &&
                lastVideoSub != 7                                // 网格由下面分支处理
            val decodeStalled = lastVideoSub == 2 && video != null &&
                now - lastRenderedMs >= 3_000                    // 解码输出停住
            // Requires 5 s without output while a grid packet arrived after the last output and
            // within the last 2 s.
            if (gridEnabled && lastVideoSub == 7 &&
                now - lastRenderedMs >= 5_000 &&
                lastGridVideoMs > lastRenderedMs && now - lastGridVideoMs < 2_000) {  // 收到网格数据但没有解码输出
                grid.giveUp("网格收到数据但没有硬件解码输出，改用整帧")
            }
            // Requests are spaced at least 1.5 s apart here, on top of the 150 ms limit inside
            // freezeAndRequestIdr.
            if ((firstFrameMissing || decodeStalled) &&
                now - lastWatchdogRequestMs >= 1_500) {
                lastWatchdogRequestMs = now
                freezeAndRequestIdr(if (firstFrameMissing) "首帧尚未解码" else "视频输出中断")
            }
            main.postDelayed(this, 500)
        }
    }
    private val freezeLock = Any()
    var frameSeen by mutableStateOf(false); private set   // 首个画面包已到
    // 0 before init, 1 after the first codec_caps, 2 once the repeat has been sent on the first
    // binary body.
    private var capsSent = 0   // 1=初始 codec_caps 已发,收到首个视频体时再发一次后置 2

    // The relay is set before the transport starts, and codec_caps go out before any video can
    // arrive.
    init {
        diagnostic("session start mode=$mode")
        if (relayHost.isNotEmpty()) p2p.setRelay(relayHost, relayPort, relayToken)
        p2p.start()
        sendCodecCaps(gridEnabled)
        capsSent = 1
        main.postDelayed(reportLatency, 5_000L)
        main.postDelayed(recoveryWatchdog, 500L)
    }

    // While false, handleBody drops every binary body, audio included.
    @Volatile private var presentationActive = true
    // Last pointer position, normalized to 0..1 and starting at the center; button messages carry
    // it.
    private var pointerX = 0.5
    private var pointerY = 0.5
    // Records which button and key downs were actually sent, so releases go only to those.
    private val heldInputs = HeldInputState()
    // -1 means no view size has been sent yet, so the first valid report always goes out.
    private var vsSentW = -1
    private var vsSentH = -1

    val p2pConnected: Boolean get() = p2p.connected   // 当前是否走 UDP p2p

    /** 解码器出了真实输出:记下时刻供黑屏自恢复判断。 */
    fun onDecodedOutput() {
        // Called by the decoders and by JPEG decoding; feeds the watchdog's first-frame and stall
        // checks.
        if (closed) return
        decodedOutputSeen = true
        lastRenderedMs = SystemClock.elapsedRealtime()
    }

    /** echoMs 为对端回传的时刻,renderedAtMs 为本机出帧时刻;两者之差计入延迟统计。 */
    fun onVideoRendered(echoMs: Long, renderedAtMs: Long) {
        synchronized(latencyLock) {
            // For example, an echo of 1000 rendered at 1080 adds an 80 ms sample; negative gaps
            // and gaps of 5000 ms or more are ignored.
            val actualMs = renderedAtMs - echoMs
            if (closed || echoMs <= lastEchoMs || echoMs <= 0 || actualMs !in 0L..4_999L) return
            lastEchoMs = echoMs
            latencySum += actualMs; if (actualMs > latencyMax) latencyMax = actualMs
            latencyN++
            latencyMs = latencySum / latencyN   // 累计均值
            latencyPeakMs = latencyMax          // 累计峰值
        }
    }

    // 控制信令:会话自己处理的类型在此消化,其余交给 P2P 传输
    @Synchronized fun ingestSignal(kind: String, payload: JSONObject?) {
        if (closed) return
        // The console sees every signal first, including the kinds handled below.
        console.receive(kind, payload)
        when (kind) {
            "lat_ping" -> {                                 // 对端测延迟:原样回 lat_pong
                if (payload == null) return
                sig.send("signal", JSONObject().put("to", peerId).put("call_id", callId)
                    .put("kind", "lat_pong").put("payload", payload))
            }
            "cursor" -> {
                if (payload == null) return
                // A missing id or hidden flag falls back to 32512 and hidden.
                updateCursor(payload.optInt("id", 32512), payload.optBoolean("hidden", true))
            }
            "host_caps" -> {
                if (payload == null) return
                capText = payload.optBoolean("text", false)
                capTextClipboard = payload.optBoolean("text_clipboard", false)
                capWinFocus = payload.optBoolean("win_focus", false)
                capWgc = payload.optBoolean("wgc", false)
                hostOs = payload.optString("os")
                desktopSwitch = payload.optBoolean("desktop_switch", false)
                // cursor_local is requested at most once per session, and only in control mode
                // with a windows host.
                if (mode == "control" && hostOs == "windows" && !cursorRequested) {
                    cursorRequested = true
                    sig.send("signal", JSONObject()
                        .put("to", peerId).put("call_id", callId)
                        .put("kind", "cursor_local").put("payload", JSONObject()))
                }
            }
            "win_state" -> {
                if (payload == null) return
                focusState = payload.optString("state", "")
                focusCrop = payload.optBoolean("crop", false)
                focusTitle = payload.optString("title", "")
                focusId = if (focusState == "closed" || focusState == "exited") 0L else payload.optLong("id", 0L)
            }
            "monitors" -> {
                if (payload == null) return
                monitorCount = payload.optInt("count", 1).coerceAtLeast(1)
                monitorIndex = payload.optInt("index", 0)
                nativeW = payload.optInt("w", payload.optInt("native_w", 0)).coerceAtLeast(0)
                nativeH = payload.optInt("h", payload.optInt("native_h", 0)).coerceAtLeast(0)
                monitorDpi = payload.optInt("dpi", 96).coerceAtLeast(1)
                // The next cycleMonitor continues from the index the host reported.
                monitorCycle = monitorIndex   // 轮播从对端回告的 index 继续
            }
            "cursor_pos" -> {
                if (payload == null) return
                val xn = payload.optDouble("xn", Double.NaN); val yn = payload.optDouble("yn", Double.NaN)
                // A missing coordinate reads as NaN and is rejected; 0 and 1 are accepted.
                if (xn.isNaN() || yn.isNaN() || xn !in 0.0..1.0 || yn !in 0.0..1.0) return   // 越界/非法拒
                val hidden = payload.optBoolean("hidden", true); val id = payload.optInt("id", 32512)
                updateCursor(id, hidden)
                remoteCursor = RemoteCursor(xn.toFloat(), yn.toFloat(), hidden, id)
            }
            "control_state" -> {                          // 控制权变更:holder 是自己才有控
                // A payload without holder gives an empty string, which counts as someone else
                // holding control.
                val holder = payload?.optString("holder") ?: return
                val gained = mode == "control" && holder == myId
                // On a change in either direction held input is released and the cursor overlay
                // cleared before the flag flips.
                if (gained != hasControl) {
                    cancelInteraction()
                    remoteCursor = null
                }
                hasControl = gained; controlKnown = true
                console.controlChanged()
            }
            "win_list_resp" -> {                         // Host 返回当前窗口快照,整体替换列表
                if (payload == null) return
                val arr = payload.optJSONArray("wins")
                val list = mutableListOf<RemoteWindow>()
                // Entries that are not objects are skipped, and a missing array yields an empty
                // list.
                if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { w ->
                    list += RemoteWindow(w.optLong("id"), w.optString("title"), w.optString("exe"),
                        w.optInt("w"), w.optInt("h"), w.optBoolean("fg"), w.optBoolean("min"))
                }
                windows = list; windowsLoading = false; focusId = payload.optLong("focus", 0L)
            }
            else -> p2p.ingestSignal(kind, payload)
        }
    }

    fun requestControl() {
        // Only sends the request; hasControl changes when the control_state reply arrives.
        if (SessionPermissions.mayRequestControl(mode)) sendControlSignal("req_control")
    }

    fun releaseControl() {
        if (SessionPermissions.mayRequestControl(mode)) {
            // Held input is released before the release message is sent.
            cancelInteraction()
            sendControlSignal("release_control")
        }
    }

    private fun sendControlSignal(kind: String): Boolean =
        sig.send("signal", JSONObject().put("to", peerId).put("call_id", callId).put("kind", kind))

    // 会话不在前台:停收画面与音频(连接保留);回前台请求关键帧
    fun setPresentationActive(value: Boolean) {
        presentationActive = value
        if (!value) {
            cancelInteraction()
            // Stops audio at once; video frames are dropped by the presentationActive check in
            // handleBody.
            synchronized(audioLock) { audio?.release(); audio = null }
        }
        else freezeAndRequestIdr("切换连接")
    }

    // 0xFE 信封:[0]=0xFE,[1..9]=发方 peerId,其后为帧体
    fun handleBinary(bytes: ByteArray) {
        // The header takes bytes 0 to 9, so at least one body byte must follow.
        if (bytes.size < 11 || (bytes[0].toInt() and 0xFF) != 0xFE) return   // 非 0xFE 信封帧丢弃
        // The peer id must be exactly those 9 ASCII bytes; an id of any other length never
        // matches.
        if (String(bytes, 1, 9, Charsets.US_ASCII) != peerId) return     // 不是本会话对端的丢弃
        handleBody(bytes, 10, bytes.size - 10)
    }

    // 二进制帧体入口:[off]=类型,9 字节头,其后为载荷。
    fun handleBody(b: ByteArray, off: Int, len: Int) {
        // The bounds check is written as off > size - len so a large off + len cannot overflow.
        if (closed || !presentationActive || off < 0 || len < 9 || off > b.size - len) return
        val tag = b[off].toInt() and 0xFF
        // Repeats codec_caps once, on the first body that passes these checks.
        if (capsSent == 1) { capsSent = 2; sendCodecCaps(gridEnabled) }   // 首个视频体到达后再发一次 codec_caps
        val pOff = off + 9; val pLen = len - 9
        // Only audio may pass with an empty payload, and the audio branch rejects payloads under 2
        // bytes.
        if (pLen <= 0 && tag != 0x10) return
        when (tag) {
            // A full JPEG frame replaces all tiles with one tile covering the whole picture, and
            // ends any keyframe wait, since freezing applies only to H.264.
            0x01 -> { grid.invalidate(); synchronized(freezeLock) { awaitIdrMs = 0L; idrRenacked = false }; decodeJpeg(b, pOff, pLen)?.let { bmp -> lastVideoSub = 1; frameSeen = true; onDecodedOutput(); remoteW = bmp.width; remoteH = bmp.height; tiles.clear()
                         // If the JPEG fails to decode, the tiles and remote size stay as they
                         // were, though the grid was invalidated and any keyframe wait ended.
                         tiles.add(ScreenTile(bmp, 0, 0, bmp.width, bmp.height)) } }   // 整帧 JPEG
            0x02 -> {   // H.264:头里 LE32 宽高
                // Width sits in header bytes 1 to 4 and height in bytes 5 to 8.
                val w = le32(b, off + 1); val h = le32(b, off + 5)
                if (!VideoFrameLimits.validDimensions(w, h)) return
                remoteW = w; remoteH = h
                if (tiles.isNotEmpty()) tiles.clear()
                grid.invalidate(); lastVideoSub = 2
                if (!frameSeen) frameSeen = true
                // 丢弃迟到旧帧;跳号或等待关键帧期间的非 IDR 帧不送解码
                if (!admitH264(b, pOff, pLen)) return
                // With no decoder attached the frame is dropped, though admitH264 has already
                // advanced lastSeq.
                video?.decode(b, pOff, pLen, w, h)
            }
            0x03, 0x05, 0x06 -> {   // 等关键帧期间丢弃;0x03 为 JPEG 瓦片,头里 BE16 坐标
                // Tags 0x05 and 0x06 get no handling beyond this check.
                if (awaitIdrMs != 0L) return
                if (tag == 0x03) {
                    // Tile position is in header bytes 1 to 4, two big-endian 16-bit values.
                    grid.invalidate(); val tileX = be16(b, off + 1); val tileY = be16(b, off + 3); val bmp = decodeJpeg(b, pOff, pLen)
                    // The oldest tile is removed once the list exceeds 200, so it holds at most
                    // 201.
                    if (bmp != null) { if (tiles.size > 200) tiles.removeAt(0); tiles.add(ScreenTile(bmp, tileX, tileY, bmp.width, bmp.height)) }
                }
            }
            0x07 -> {   // 网格包:头里 LE16 宽高
                if (!gridEnabled) return   // 网格已降级,不喂解码器
                // A packet that fails parsing is dropped before any state changes.
                val packet = GridPacketParser.parse(b, off, len, gridBudget) ?: return
                if (packet.records.isNotEmpty()) lastGridVideoMs = SystemClock.elapsedRealtime()
                val w = le16(b, off + 1); val h = le16(b, off + 3)
                // A zero width or height keeps the previous remote size.
                if (w > 0 && h > 0) { remoteW = w; remoteH = h }
                // 切到网格时清掉残留瓦片
                if (tiles.isNotEmpty()) tiles.clear()
                lastVideoSub = 7
                // Grid video ends any H.264 keyframe wait.
                synchronized(freezeLock) { awaitIdrMs = 0L; idrRenacked = false }
                if (!frameSeen) frameSeen = true
                // The decoder receives the whole body, header included.
                grid.feed(b, off, len)
            }
            0x10 -> {   // 音频:[1..2] LE16 采样率/100,[3] 声道数,载荷为 s16le PCM
                if (muted) return
                // For example, bytes 0xE0 0x01 give 480, so 48000 Hz.
                val sampleRate = ((b[off + 1].toInt() and 0xFF) or ((b[off + 2].toInt() and 0xFF) shl 8)) * 100
                val channels = (b[off + 3].toInt() and 0xFF).coerceAtLeast(1)
                if (sampleRate !in 8_000..192_000 || channels !in 1..2 || pLen < 2) return
                // 锁内复查 closed/muted 再建播放器
                synchronized(audioLock) {
                    // toggleMute or close may run between the earlier check and taking the lock,
                    // so both are checked again here.
                    if (closed || muted) return
                    (audio ?: AudioOut().also { audio = it }).playPcm16(b, pOff, pLen, sampleRate, channels)
                }
            }
        }
    }

    // 输入事件。没有控制权时 sendInput 拦下,不发给对端。
    @Synchronized
    fun sendMouseMove(xn: Double, yn: Double) {
        // Non-finite values are ignored; finite ones are clamped, so 1.3 becomes 1.0.
        if (xn.isInfinite() || xn.isNaN() || yn.isInfinite() || yn.isNaN()) return
        pointerX = xn.coerceIn(0.0, 1.0); pointerY = yn.coerceIn(0.0, 1.0)
        sendInput(JSONObject().put("kind", "mouse_move").put("x", pointerX).put("y", pointerY))
    }
    fun sendMouseMove(xn: Float, yn: Float) = sendMouseMove(xn.toDouble(), yn.toDouble())
    // 每次 Down/Up 都记录发送结果;释放时只为成功发送过 Down 的按钮补 Up。
    @Synchronized
    fun sendMouseBtn(btn: String, down: Boolean) {
        // Any other button name is ignored without sending.
        if (btn !in setOf("left", "right", "middle", "x1", "x2")) return
        val msg = JSONObject().put("kind", "mouse_btn").put("btn", btn).put("down", down)
            .put("x", pointerX).put("y", pointerY)
        // An up for a button whose down was sent is forced past the control check so it cannot
        // stay pressed; the send result updates heldInputs.
        heldInputs.button(btn, down, sendInput(msg, force = !down && heldInputs.hasButton(btn)))
    }
    fun sendWheel(dx: Int, dy: Int): Boolean =
        sendInput(JSONObject().put("kind", "wheel").put("dx", dx).put("dy", dy))
    // Floating mouse controls: the input mode and the control in use (scroll / click).
    enum class InputMode { Mouse }
    private var controlsMode = InputMode.Mouse to ""
    fun setControlsMode(mode: InputMode, control: String) { controlsMode = mode to control }
    // Floating wheel: drag distance becomes wheel units, 6 per dp (one 120 notch per 20 dp), up is
    // positive; the fraction of a unit carries over to the next delta.
    private var wheelX = 0f
    private var wheelY = 0f
    fun scrollStart() { wheelX = 0f; wheelY = 0f }
    fun scrollDelta(dx: Float, dy: Float) {
        // For example, at density 2 an upward drag of 10 px adds 30 units; toInt truncates toward
        // zero, so the fraction stays for the next delta.
        wheelX += dx / displayDensity * 6f; wheelY -= dy / displayDensity * 6f
        val tx = wheelX.toInt(); val ty = wheelY.toInt()
        if (tx != 0 || ty != 0) { sendWheel(tx, ty); wheelX -= tx; wheelY -= ty }
    }
    // Ending a scroll discards any leftover fraction.
    fun scrollEnd() = scrollStart()
    // Floating mouse buttons: 1 = left, 2 = right; action "down"/"up" at the current pointer.
    fun mouseButton(button: Int, action: String) {
        // Button numbers other than 1 and 2 are ignored.
        sendMouseBtn(when (button) { 1 -> "left"; 2 -> "right"; else -> return }, action == "down")
    }
    // Modifier keys: keyHold presses or releases; key's second argument means up, so a tap is
    // key(vk, false) then key(vk, true).
    fun keyHold(vk: Int, down: Boolean) = sendKey(vk, down)
    // The inversion means key(vk, true) sends a key up.
    fun key(vk: Int, up: Boolean) = sendKey(vk, !up)
    fun toggleControl() { if (hasControl) releaseControl() else requestControl() }
    // ext 与 vk 一起传:扩展键(方向键/导航键等)需要单独标记
    @Synchronized
    fun sendKey(vk: Int, down: Boolean, ext: Boolean = false) {
        // Codes outside 1..255 are ignored.
        if (vk !in 1..255) return
        val key = vk to ext
        val msg = JSONObject().put("kind", "key").put("vk", vk).put("down", down).put("ext", ext)
        // Keys are tracked by the vk and ext pair, so the same vk with and without ext counts as
        // two keys.
        heldInputs.key(key, down, sendInput(msg, force = !down && heldInputs.hasKey(key)))
    }

    @Synchronized
    fun releaseInput() {
        // Each released entry holds either a button or a key; buttons reuse the last pointer
        // position.
        heldInputs.takeReleases().forEach { held ->
            val message = held.button?.let {
                JSONObject().put("kind", "mouse_btn").put("btn", it).put("down", false)
                    .put("x", pointerX).put("y", pointerY)
            } ?: JSONObject().put("kind", "key").put("vk", held.key!!.first)
                .put("ext", held.key.second).put("down", false)
            sendInput(message, force = true)   // 释放不受控制权门控
        }
    }
    // 切虚拟桌面:Windows=Win+Ctrl+←/→,macOS=Ctrl+←/→;Host 未声明 desktop_switch 时不发
    private var desktopSwitch = false   // Host 是否支持切虚拟桌面
    private var cursorRequested = false
    fun switchDesktop(right: Boolean) {
        // Keys are released in reverse order of pressing, each through sendKey, so the sequence
        // needs control like any other key.
        if (hostOs == "windows" && desktopSwitch) { sendKey(0x5B, true); sendKey(0x11, true); sendKey(if (right) 0x27 else 0x25, true); sendKey(if (right) 0x27 else 0x25, false); sendKey(0x11, false); sendKey(0x5B, false) }   // Win+Ctrl+←/→
        else if (hostOs == "macos" && desktopSwitch) { sendKey(0x11, true); sendKey(if (right) 0x27 else 0x25, true); sendKey(if (right) 0x27 else 0x25, false); sendKey(0x11, false) }
    }
    fun requestWindowList() {
        // The loading flag is set only when the request is allowed to go out.
        if (!SessionPermissions.maySendInput(mode, controlKnown, hasControl)) return
        windowsLoading = true
        sendInput(JSONObject().put("kind", "win_list"))
    }
    // 聚焦窗口;id=0 表示退出焦点模式
    fun setFocusWindow(id: Long): Boolean { cancelInteraction(); return sendInput(JSONObject().put("kind", "set_focus_window").put("id", id)) }
    // Uses id 0, which setFocusWindow sends as leaving focus mode.
    fun exitFocus(): Boolean = setFocusWindow(0)
    // 文本注入:普通方式按块发送,viaClipboard 时整段经剪贴板发送(需 Host 支持)
    @Synchronized
    fun sendText(s: String, viaClipboard: Boolean = false) {
        // Empty text, or a host without text support, returns without sending.
        if (s.isEmpty() || !capText) return
        if (viaClipboard && !capTextClipboard) return
        // Each chunk becomes its own message with its own sequence number.
        for (chunk in if (viaClipboard) listOf(s) else TextInputChunks.split(s)) {
            val m = JSONObject().put("kind", "text").put("str", chunk)
            if (viaClipboard) m.put("via", "clipboard")
            sendInput(m)
        }
    }

    private var monitorCycle = 0
    fun cycleMonitor() {
        // The index wraps: with 3 monitors, index 2 goes to 0.
        if (monitorCount <= 1 || !SessionPermissions.maySendInput(mode, controlKnown, hasControl)) return
        cancelInteraction()
        monitorCycle = (monitorCycle + 1) % monitorCount
        sendInput(JSONObject().put("kind", "set_monitor").put("index", monitorCycle))
    }

    // 输入发送:按 InputPolicy 优先走 UDP,UDP 发不出去时走 WS。seq 取信令的共享序列。
    @Synchronized
    private fun sendInput(msg: JSONObject, force: Boolean = false): Boolean {
        // Without force the message needs SessionPermissions.maySendInput; after close nothing is
        // sent, even forced.
        if (closed || (!force && !SessionPermissions.maySendInput(mode, controlKnown, hasControl))) return false
        msg.put("t", SystemClock.elapsedRealtime())
        msg.put("to", peerId)
        msg.put("call_id", callId)
        // The sequence number comes from the signaling counter, so UDP and WS messages share one
        // numbering.
        msg.put("seq", sig.reserveSequence())
        val payload = msg.toString().toByteArray(Charsets.UTF_8)
        // UDP is tried only for kinds InputPolicy selects, and a failed UDP send falls back to the
        // signaling channel.
        return if (InputPolicy.useUdp(msg.optString("kind")) && p2p.sendInput(payload)) true else sig.send("input", msg)   // UDP 未通退 WS
    }

    private fun sendCodecCaps(gridOn: Boolean) {
        // HEVC is always declared unsupported.
        val caps = JSONObject().put("hevc", false).put("grid", gridOn)
        if (gridOn) caps.put("grid_max_tiles", gridBudget)
        sig.send("signal", JSONObject().put("to", peerId).put("call_id", callId)
            .put("kind", "codec_caps").put("payload", caps))
    }

    // Only non-empty parts go into the payload, with each range sent as a [from, to] array.
    private fun sendTileNack(tilesIdx: List<Int>, ranges: List<Pair<Int, Int>>) {
        if (tilesIdx.isEmpty() && ranges.isEmpty()) return
        val payload = JSONObject()
        if (tilesIdx.isNotEmpty()) payload.put("tiles", JSONArray(tilesIdx))
        if (ranges.isNotEmpty()) {
            val arr = JSONArray()
            for ((from, to) in ranges) arr.put(JSONArray(listOf(from, to)))
            payload.put("ranges", arr)
        }
        sig.send("signal", JSONObject().put("to", peerId).put("call_id", callId)
            .put("kind", "tile_nack").put("payload", payload))
    }

    // 整帧视频(或尚无视频)时定格等关键帧,并以至多每 150ms 一次的频率请求关键帧
    private var lastSeq = 0L; private var idrRenacked = false
    // Request ids wrap at 32 bits and skip 0.
    private var nackSeq = 0L   // 关键帧请求编号,32 位回绕且跳过 0
    private var lastNackMs = 0L   // 上次请求关键帧的时刻
    private var seqGaps = 0   // 累计帧序号跳号次数
    private var seqStale = 0   // 累计丢弃的迟到旧帧数

    var video: VideoDecoder? = null

    fun freezeAndRequestIdr(why: String) {
        // Acts only before any video or while H.264 is current; JPEG and grid streams never
        // freeze.
        if (closed || (lastVideoSub != 0 && lastVideoSub != 2)) return
        val now = SystemClock.elapsedRealtime()
        val seq = synchronized(freezeLock) {
            if (awaitIdrMs == 0L) {
                awaitIdrMs = now.coerceAtLeast(1L)
                Log.i(TAG, "定格等关键帧:$why")
            }
            // A request within 150 ms of the last returns here, yet the wait start recorded above
            // still stands.
            if (now - lastNackMs < 150L) return
            lastNackMs = now
            // For example, 0xFFFFFFFF plus one masks to 0 and is then set to 1.
            nackSeq = (nackSeq + 1L) and 0xFFFFFFFFL
            if (nackSeq == 0L) nackSeq = 1L
            nackSeq
        }
        diagnostic("request keyframe: $why")
        // The request goes out over both the P2P transport and signaling.
        p2p.sendKeyRequest(seq)
        sig.send("signal", JSONObject().put("to", peerId).put("call_id", callId)
            .put("kind", "nack").put("payload", JSONObject().put("id", seq)))
    }

    fun onDecoderRecreated() {
        freezeAndRequestIdr("解码器重建")
    }

    // 是否把这帧 H.264 送去解码:丢弃 300 以内的迟到旧帧;非 IDR 跳号时定格;定格中只放行 IDR,
    // 1.5s 仍未等到补发一次请求,5s 后放弃等待。
    private fun admitH264(b: ByteArray, off: Int, len: Int): Boolean {
        val hasIdr = H264Nal.hasIdr(b, off, len)
        val seq = H264Nal.findSeq(b, off, len)
        if (seq >= 0L) {
            val jumped = synchronized(freezeLock) {
                val last = lastSeq
                // A frame at or below the last sequence but within 300 of it is dropped as late;
                // last 1000 drops 800 but accepts 600.
                if (last != 0L && seq <= last && seq + 300 > last) {
                    val n = ++seqStale
                    // Logs the 1st, 21st, 41st and so on.
                    if (n % 20 == 1) {
                        Log.i(TAG, "丢弃迟到的旧视频帧 #$seq(已显示到 #$last,累计 $n)")
                    }
                    return false
                }
                // A jump of 2 to 299 without an IDR freezes; last 10 then 12 is a gap, while 400
                // is not.
                val gap = last != 0L && seq > last + 1L && seq < last + 300 && !hasIdr
                if (gap) {
                    val n = ++seqGaps
                    if (n % 20 == 1) {
                        Log.i(TAG, "视频帧跳号 #$last→#$seq,定格等关键帧(累计 $n)")
                    }
                }
                // lastSeq advances even on a gap, so the next frame is compared against the new
                // position.
                lastSeq = seq
                gap
            }
            if (jumped) freezeAndRequestIdr("帧序号跳号")
        }
        // Lock-free fast path; the wait is checked again under the lock.
        if (awaitIdrMs == 0L) return true
        val renack = synchronized(freezeLock) {
            val since = awaitIdrMs
            if (since == 0L) return true
            val waited = SystemClock.elapsedRealtime() - since
            // An IDR frame, or 5 s of waiting, ends the freeze and lets this frame be decoded.
            if (hasIdr || waited >= 5000L) {
                awaitIdrMs = 0L
                idrRenacked = false
                return true
            }
            // Clearing lastNackMs lets the single repeat request pass the 150 ms limit;
            // idrRenacked keeps it to one per wait.
            if (waited >= 1500L && !idrRenacked) {
                idrRenacked = true
                lastNackMs = 0L
                true
            } else false
        }
        if (renack) freezeAndRequestIdr("1.5s 未等到关键帧,补发")
        return false
    }

    // 上报视口尺寸;(0,0) 表示不限。与上次发送的差别不超过 3% 时不重发。
    fun reportViewSize(w: Int, h: Int) {
        // Accepts (0, 0) or sizes VideoFrameLimits considers valid.
        if (closed || !(w == 0 && h == 0 || VideoFrameLimits.validDimensions(w, h))) return
        val sentW = vsSentW
        val sentH = vsSentH
        // For example, after sending 1000x600, 1020x610 is within 3% and skipped while 1040x600 is
        // sent; switching between zero and non-zero always sends.
        if (sentW >= 0 && (w == 0) == (sentW == 0) && (h == 0) == (sentH == 0) &&
            abs(w - sentW) <= sentW * 0.03 && abs(h - sentH) <= sentH * 0.03) return
        vsSentW = w
        vsSentH = h
        sig.send("signal", JSONObject().put("to", peerId).put("call_id", callId)
            .put("kind", "view_size").put("payload", JSONObject().put("w", w).put("h", h)))
    }

    @Synchronized
    fun close(sendBye: Boolean = true) {
        if (closed) return
        // Input is released before closed is set, because sendInput refuses everything once
        // closed.
        cancelInteraction()
        closed = true
        cursorConfirmed = false
        cursorHidden = true
        remoteCursor = null
        // Stops both periodic runnables so none run after close.
        main.removeCallbacks(reportLatency)
        main.removeCallbacks(recoveryWatchdog)
        diagnostic("session end transport=" + (if (p2p.connected) "udp" else "ws"))
        val log = synchronized(diagnostics) { diagnostics.joinToString("\n") }
        // Uploads the diagnostic lines gathered during the session.
        sig.send("log_upload", JSONObject().put("version", "1.8.0").put("os", "android").put("log", log))
        grid.release()
        p2p.stop()
        video?.release()
        video = null
        console.close()
        synchronized(audioLock) { audio?.release(); audio = null }
        // When sendBye is false the peer gets no bye message.
        if (sendBye) {
            sig.send("bye", JSONObject().put("to", peerId).put("call_id", callId).put("reason", "user_close"))
        }
    }

    // 先只读尺寸,尺寸合法才真正解码
    private fun decodeJpeg(b: ByteArray, off: Int, len: Int): Bitmap? = try {
        // A bounds-only pass reads the size without allocating pixels.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(b, off, len, options)
        // Pixels are decoded only for valid sizes; any exception or OutOfMemoryError yields null.
        if (VideoFrameLimits.validDimensions(options.outWidth, options.outHeight)) BitmapFactory.decodeByteArray(b, off, len)
        else null
    } catch (e: Exception) {
        null
    } catch (e: OutOfMemoryError) {
        null
    }

    // Reads four bytes as a little-endian signed 32-bit value.
    private fun le32(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8) or
            ((b[i + 2].toInt() and 0xFF) shl 16) or ((b[i + 3].toInt() and 0xFF) shl 24)

    private fun le16(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

    private fun be16(b: ByteArray, i: Int): Int =
        ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
}
