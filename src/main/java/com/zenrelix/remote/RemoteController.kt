/*
 * Manages remote sessions on top of a signaling connection. Signaling text, binary, open and close
 * events arrive in onText, onBinary, onWsOpen and onWsClose. Call replies are checked against
 * CallRouting and either buffered or turned into a RemoteSession by acceptResponse. Sessions live
 * in connections, and at most one is on screen through sessionState. setSession and removeSession
 * keep ConnectionService running while connections is non-empty and stop it otherwise. File
 * actions go to MobileFiles, which is rebound to the targeted session unless a transfer is busy,
 * and the session and routing methods are @Synchronized so UI calls and signaling callbacks share
 * one lock.
 */
package com.zenrelix.remote

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class RemoteController(private val ctx: Context) {
    /**
     * Signaling is given bound references to the four callbacks below, so every event it reports
     * is handled by this controller.
     */
    val sig = Signaling(::onText, ::onBinary, ::onWsOpen, ::onWsClose)
    private val callRouting = CallRouting()
    /**
     * Holds call_ack/call_response messages that arrive after a call is sent but before
     * CallRouting has a canonical id; onText keeps at most 4 and replays them once the matching
     * "call" message acknowledges the sequence.
     */
    private val earlyResponses = ArrayDeque<JSONObject>()
    val files = MobileFiles(ctx, sig)
    var started = false; private set
    var status by mutableStateOf("连接中…"); private set
    var deviceId: String by mutableStateOf(""); private set
    /**
     * Only the on-screen session; connections can hold more, and a null here with a non-empty list
     * means the connection list is being shown.
     */
    private val sessionState = mutableStateOf<RemoteSession?>(null)
    val session: RemoteSession? get() = sessionState.value
    var connections by mutableStateOf<List<RemoteSession>>(emptyList()); private set
    var filesVisible by mutableStateOf(false)

    /**
     * Turns off presentation on the previous session before switching, adds the new one unless a
     * connection with the same callId exists, and binds files to it only when no transfer is
     * running. runCatching keeps a failed service start from aborting the switch.
     */
    private fun setSession(value: RemoteSession?) {
        sessionState.value?.setPresentationActive(false)
        sessionState.value = value
        if (value != null) {
            if (connections.none { it.callId == value.callId }) connections = connections + value
            value.setPresentationActive(true)
            if (!files.busy) files.bind(value)
        }
        val serviceIntent = Intent(ctx, ConnectionService::class.java)
        if (connections.isNotEmpty()) runCatching { ContextCompat.startForegroundService(ctx, serviceIntent) }
        else ctx.stopService(serviceIntent)
    }
    /**
     * Sends bye on every session and drops any pending call or redial, so no reply or reconnect
     * can reopen a session afterwards.
     */
    @Synchronized fun endAllSessions() {
        redialOnConnect = false
        callRouting.clear(); earlyResponses.clear(); closeAllSessions(true)
        status = "在线 · ID $deviceId"
    }
    @Synchronized fun showConnectionList() { setSession(null) }
    /**
     * Identity (===) is checked, so a session object that has already been removed cannot be
     * brought back on screen.
     */
    @Synchronized fun selectSession(target: RemoteSession) {
        if (connections.any { it === target }) setSession(target)
    }
    @Synchronized fun receiveSelectedFiles(target: RemoteSession) {
        if (files.busy || connections.none { it === target }) return
        files.bind(target); files.requestSelectedFiles()
    }
    /**
     * Refuses when the target is the computer files are already bound to, when a transfer is busy,
     * or when the target is gone or not in control mode. After the download finishes, the target
     * is checked again, because it may have disconnected or lost control in the meantime;
     * otherwise the file stays on the phone and the status says so.
     */
    @Synchronized fun forwardFile(entry: ComputerFile, target: RemoteSession) {
        if (target.callId == files.boundCallID || files.busy || connections.none { it === target }) return
        if (target.mode != "control") return
        files.download(entry) { phone ->
            if (connections.any { it === target } && target.mode == "control" &&
                (!target.controlKnown || target.hasControl)) sendFile(phone, target)
            else files.reportStatus("文件已保存到手机，目标电脑已断开或控制权已变化")
        }
    }
    @Synchronized fun browseFiles(target: RemoteSession) {
        if (files.busy || connections.none { it === target }) return
        files.bind(target); files.list(files.path)
    }
    /**
     * The upload goes to the "%DESKTOP%" destination path, passed unchanged to MobileFiles.
     */
    @Synchronized fun sendFile(file: PhoneFile, target: RemoteSession) {
        if (files.busy || target.mode != "control" || connections.none { it === target }) return
        files.bind(target); files.upload(file, "%DESKTOP%")
    }
    // FileCenter's handlers, in the order of its parameters.
    fun fileCenterSendToComputer(): (PhoneFile, RemoteSession) -> Unit = ::sendFile
    fun fileCenterBrowseComputer(): (RemoteSession) -> Unit = ::browseFiles
    fun fileCenterForwardToComputer(): (ComputerFile, RemoteSession) -> Unit = ::forwardFile
    fun fileCenterDismiss(): () -> Unit = { filesVisible = false }
    /**
     * Without sendBye the peer is not notified, which suits cases where the peer already ended the
     * session or is being replaced.
     */
    private fun removeSession(target: RemoteSession, sendBye: Boolean = false) {
        target.close(sendBye); connections = connections.filter { it !== target }
        if (files.boundCallID == target.callId) files.bind(null)
        if (session === target) setSession(null)
        // A session that was not on screen still changes the count the notification shows.
        else if (connections.isNotEmpty()) runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, ConnectionService::class.java)) }
        // Needed for the off-screen path: setSession is not called there, so the last removal
        // would otherwise leave the service running.
        if (connections.isEmpty()) ctx.stopService(Intent(ctx, ConnectionService::class.java))
    }
    /**
     * The list is cleared before closing, so setSession(null) at the end sees no connections and
     * stops the service.
     */
    private fun closeAllSessions(sendBye: Boolean = false) {
        val all = connections; connections = emptyList()
        all.forEach { it.close(sendBye) }; files.bind(null); setSession(null)
    }
    /**
     * Returns the first connection that CallRouting.matches against the message's call_id and
     * from; null when none does.
     */
    private fun matchingSession(o: JSONObject): RemoteSession? = connections.firstOrNull {
        CallRouting.matches(it.callId, it.peerId, o.optString("call_id"), o.optString("from"))
    }

    /**
     * Loaded once when the controller is built; later changes are written back through
     * saveRecents.
     */
    var recents by mutableStateOf(loadRecents()); private set
    fun removeRecent(target: String) { recents = recents.filterNot { it.target == target }; saveRecents() }

    private var token = "dev"
    private var url = "https://203.0.113.10:8443/ws"
    private val smsHandler = Handler(Looper.getMainLooper())
    private var awaitingSmsCode = false   // 刚请求过验证码，等服务器下发
    var smsCooldown by mutableStateOf(0); private set   // 距可再次请求验证码的剩余秒数

    // ── 待发起的连接 ──
    private var pendingGrant = ""
    private var pendingMode = "control"
    private var pendingPeer = ""
    private var pendingPw = ""
    private var pendingTicketID = 0L
    private var redialOnConnect = false
    private var bgAt = 0L
    val netbar: NetbarAccount? = NetbarAccount(ctx, this)

    /**
     * The started flag means netbar restore runs at most once per controller.
     */
    fun start() {
        if (started) return
        started = true
        netbar?.restore()
    }

    /**
     * The id and credential are kept because later status lines and reconnects rely on them;
     * signaling is opened right away with the new endpoint.
     */
    fun configureNetbar(id: String, credential: String, endpoint: String) {
        deviceId = id
        token = credential
        url = endpoint
        sig.connect(endpoint, deviceId, token)
    }

    /**
     * Sessions are closed with bye while signaling is still open, and only then is the socket
     * closed and the identity cleared.
     */
    fun disconnectNetbar() {
        closeAllSessions(true)
        endSession()
        sig.close()
        deviceId = ""
        token = ""
        pendingGrant = ""
    }

    /** 凭授权 grant 发起连接；mode 仅限 control / view。 */
    @Synchronized fun connectAuthorized(peer: String, pw: String, grant: String,
                                        mode: String, ticketID: Long = 0) {
        // Silently ignores a missing or logged-out account, an empty grant, or any mode other than
        // control or view.
        if (netbar == null || !netbar.loggedIn || grant.isEmpty() ||
            mode !in listOf("control", "view")) return
        // Clears leftovers from an earlier call so its late replies cannot be taken as replies to
        // this one.
        callRouting.clear(); earlyResponses.clear()
        pendingPeer = peer; pendingPw = pw; pendingGrant = grant; pendingMode = mode
        pendingTicketID = ticketID
        // When signaling is down, the call is left pending and redialOnConnect lets onWsOpen place
        // it after the reconnect.
        if (sig.connected) doCall() else {
            redialOnConnect = true
            sig.reconnectNow()
        }
    }

    @Synchronized fun connectToPeer(peer: String, pw: String) {
        if (callRouting.pending) { status = "正在建立连接，请稍候"; return }
    }

    /** 向对端手机号请求短信验证码 */
    fun requestSmsCode(peer: String) {
        // While the countdown is above zero, repeat requests are dropped without a status change.
        if (smsCooldown > 0) return
        if (!peer.isPhoneTarget()) {
            status = "「发送验证码」仅用于手机号连接，请填 11 位手机号"; return
        }
        if (!sig.connected) { status = "信令未连接"; sig.reconnectNow(); return }
        // Set so that an err/error message can cancel the countdown and unlock the button.
        awaitingSmsCode = true
        sig.send("sms_code_req", JSONObject().put("to", peer))
        status = "📲 已向 $peer 请求短信验证码…"
        startSmsCountdown(60)
    }

    /** 开始「重新发送」倒计时：秒表自走，不依赖 UI 重组。 */
    private fun startSmsCountdown(secs: Int) {
        smsCooldown = secs
        // Removes any earlier tick, so two countdowns never run at once.
        smsHandler.removeCallbacksAndMessages(null)
        // Ticks on the main looper: starting at 60, the first tick after 1 s gives 59, and the
        // tick that reaches 0 posts nothing more.
        val tick = object : Runnable {
            override fun run() {
                if (smsCooldown <= 0) return
                smsCooldown--
                if (smsCooldown > 0) smsHandler.postDelayed(this, 1000)
            }
        }
        smsHandler.postDelayed(tick, 1000)
    }

    private fun cancelSmsCountdown() { smsCooldown = 0; smsHandler.removeCallbacksAndMessages(null) }

    /**
     * The reserved sequence number is sent in the call and registered with CallRouting, so the
     * server's "call" message carrying the same seq can be matched to this attempt.
     */
    @Synchronized private fun doCall() {
        val seq = sig.reserveSequence()
        callRouting.begin(seq, pendingPeer); earlyResponses.clear()
        sig.send("call", JSONObject().put("to", pendingPeer)
            .put("mode", pendingMode).put("password", pendingPw)
            .put("grant", pendingGrant).put("from_name", netbar?.name ?: "")
            .put("ticket_id", pendingTicketID).put("seq", seq))
        status = "正在连接 $pendingPeer …"
    }

    /**
     * Only the on-screen session is removed (with bye); other connections stay open.
     */
    @Synchronized fun endSession() {
        redialOnConnect = false
        callRouting.clear(); earlyResponses.clear()
        session?.let { removeSession(it, true) }
        setSession(null)
        status = "在线 · ID $deviceId"
    }

    /**
     * netbar is closed and sessions get their bye before signaling is closed last.
     */
    fun shutdown() { netbar?.close(); closeAllSessions(true); endSession(); files.close(); cancelSmsCountdown(); sig.close() }

    /**
     * A non-zero bgAt marks that the app really went to the background; onForeground relies on it.
     */
    @Synchronized fun onBackground() {
        files.foreground(false)
        session?.cancelInteraction()
        bgAt = SystemClock.elapsedRealtime()
    }

    /** 唤醒：已登录且信令已通时冻结并请求关键帧；断线则关闭会话并重连。 */
    @Synchronized fun onForeground() {
        files.foreground(true)
        // Without a login or a background mark there is nothing to resume, so the mark is reset
        // and nothing else happens.
        if (netbar?.loggedIn != true || bgAt == 0L) { bgAt = 0L; return }
        bgAt = 0L
        // With signaling still up, the visible session is only refreshed and the method returns
        // here.
        if (sig.connected) session?.freezeAndRequestIdr("应用回到前台")
        if (sig.connected) return
        // Signaling is down, so sessions are closed without bye and auto-redial is cancelled
        // before reconnecting.
        if (connections.isNotEmpty()) {
            closeAllSessions(false)
            redialOnConnect = false; pendingGrant = ""; status = "重连中…"
        }
        sig.reconnectNow()
    }

    // ── 信令回调 ──
    @Synchronized private fun onWsOpen() {
        // Phone targets need a fresh SMS code, so only device targets are redialed automatically
        // with the stored pending fields.
        if (redialOnConnect && pendingPeer.isValidTarget()) {
            redialOnConnect = false      // 断连恢复后自动续连
            if (pendingPeer.isPhoneTarget()) {
                status = "连接已恢复，请重新获取手机号验证码后连接"
            } else {
                doCall()
            }
        } else status = "在线 · ID $deviceId"
    }

    /**
     * The grant is treated as used up: with no sessions, a reconnect is expected; with sessions,
     * they are closed without bye and the user must request authorization again.
     */
    @Synchronized private fun onWsClose(reason: String) {
        redialOnConnect = false; pendingGrant = ""
        callRouting.clear(); earlyResponses.clear()
        if (connections.isEmpty()) {
            status = "连接断开，正在重连…"
            return
        }
        closeAllSessions(false); redialOnConnect = false; pendingGrant = ""
        status = "连接断开，请重新申请设备授权"
    }

    @Synchronized private fun onText(type: String, o: JSONObject) {
        // File and clipboard messages go only to MobileFiles and never reach netbar or the
        // dispatch below.
        if (type in setOf("fs_list_resp", "file_xfer_start", "file_xfer_chunk", "file_xfer_done",
                "clipboard_text")) {
            files.handle(type, o); return
        }
        netbar?.notify(type, o)
        when (type) {
            "signal" -> {
                val session = matchingSession(o) ?: return
                if (!CallRouting.matches(session.callId, session.peerId, o.optString("call_id"), o.optString("from"))) return
                val kind = o.optString("kind")
                // host_caps is stored per call even when files are bound to a different session.
                if (kind == "host_caps") files.rememberHostCapabilities(session.callId, o.optJSONObject("payload"))
                if (files.boundCallID == session.callId) files.signal(kind, o.optJSONObject("payload"))
                session.ingestSignal(kind, o.optJSONObject("payload"))
            }
            "sms_code_resp" -> {
                awaitingSmsCode = false
                status = "✅ 验证码已发到对方手机，请向对方索取后填入「密码 / 验证码」再连接"
            }
            "call_ack", "call_response" -> {
                val from = o.optString("from")
                // A reply without from is dropped. While a call is pending without a canonical id,
                // it is buffered (the fifth and later are lost); otherwise it is handled at once.
                if (from.isEmpty()) return
                if (callRouting.pending && callRouting.canonicalId.isEmpty()) {
                    if (earlyResponses.size < 4) earlyResponses.addLast(o)
                } else acceptResponse(o)
            }
            "call" -> {
                // Only a call message without from is handled; one whose seq CallRouting
                // acknowledges releases the buffered replies in arrival order.
                if (o.optString("from").isNotEmpty()) return
                // call_id is read from the top level first, then from payload, else empty.
                val id = o.optString("call_id").ifEmpty { o.optJSONObject("payload")?.optString("call_id") ?: "" }
                if (callRouting.acknowledge(o.optLong("seq"), id)) {
                    val pending = earlyResponses.toList(); earlyResponses.clear()
                    for (response in pending) acceptResponse(response)
                }
            }
            "bye" -> {
                // A bye for an unknown session is ignored; no bye is sent back.
                val session = matchingSession(o)
                if (session != null) {
                    removeSession(session)
                    status = "会话结束"
                }
            }
            "err", "error" -> {
                // 服务器错误事件：err.message，或顶层 message / msg
                val msg = o.optJSONObject("err")?.optString("message")
                    ?: o.optString("message").ifEmpty { o.optString("msg") }
                // Any error while a code request is outstanding is taken as that request failing;
                // an empty message leaves the status unchanged.
                if (awaitingSmsCode) { awaitingSmsCode = false; cancelSmsCountdown() }   // 验证码发送失败 → 解锁按钮
                if (msg.isNotEmpty()) status = "服务器: $msg"
            }
            else -> {}
        }
    }

    /**
     * Needs CallRouting to accept the call_id/from pair and accepted to be a real Boolean;
     * otherwise the reply is ignored. A refusal clears routing and shows the reason.
     */
    @Synchronized private fun acceptResponse(o: JSONObject) {
        val from = o.optString("from")
        val id = o.optString("call_id")
        if (!callRouting.accepts(id, from)) return
        val accepted = o.opt("accepted") as? Boolean ?: return
        if (!accepted) { callRouting.clear(); status = "对方拒绝: ${o.optString("reason")}"; return }
        val perm = o.optJSONObject("permissions")
        // permissions 缺少 control 字段时为 null，由 InputPolicy 决定最终模式
        val grantedControl = perm?.takeIf { it.has("control") }?.let { it.opt("control") as? Boolean ?: false }
        val mode = InputPolicy.effectiveMode(pendingMode, grantedControl)
        val relay = o.optJSONObject("relay")
        val prefs = ctx.getSharedPreferences("zenrelix", 0)
        // An existing session with the same peer is replaced, without sending bye on it.
        connections.find { it.peerId == from }?.let { removeSession(it) }
        // Missing relay fields become empty host, port 0 and empty token. The pointer mode is read
        // from preferences, and the lambda saves any change the session reports.
        val session = RemoteSession(sig, id, from, deviceId, relay?.optString("host") ?: "",
            relay?.optInt("port") ?: 0, relay?.optString("token") ?: "", mode,
            PointerMode.fromPreference(prefs.getString("pointer_mode", null))
        ) { prefs.edit().putString("pointer_mode", it.preference).apply() }
        setSession(session)
        callRouting.clear(); earlyResponses.clear()
        status = if (mode == "view") "会话进行中 · 仅查看" else "会话进行中"
        pendingGrant = ""
    }

    private fun onBinary(bytes: ByteArray) {
        // Every binary frame goes to every connection; nothing here filters by session.
        connections.forEach { it.handleBinary(bytes) }
    }

    // ── 持久设备 ID ──
    private fun getOrMakeDeviceId(): String {
        val p = ctx.getSharedPreferences("zenrelix", 0)
        val v = p.getString("device_id", null)
        // A stored id is reused only if it is exactly 9 digits. Otherwise 100000000 plus
        // 0..899999999 gives 100000000..999999999, which is always 9 digits and is then saved.
        if (v != null && v.length == 9 && v.all { it.isDigit() }) return v
        val fresh = (100000000L + Random.nextLong(900000000L)).toString()
        p.edit().putString("device_id", fresh).apply()
        return fresh
    }

    private fun rememberConn(target: String, pw: String, realId: String) {
        if (!target.isValidTarget()) return
        val entry = RecentConn(target, pw, realId, System.currentTimeMillis())
        // The new entry goes to the front, any older entry for the same target is removed, and the
        // list is cut to 10, so an eleventh distinct target drops the oldest.
        recents = (listOf(entry) + recents.filterNot { it.target == target }).take(10)
        saveRecents()
    }
    private fun saveRecents() {
        val arr = JSONArray()
        recents.forEach { arr.put(JSONObject().put("target", it.target).put("pw", it.pw)
            .put("real_id", it.realId).put("last_at", it.lastAt)) }
        // The whole list, passwords included, is written as one JSON string under recent_conns.
        ctx.getSharedPreferences("zenrelix", 0).edit().putString("recent_conns", arr.toString()).apply()
    }
    private fun loadRecents(): List<RecentConn> {
        val s = ctx.getSharedPreferences("zenrelix", 0).getString("recent_conns", null) ?: return emptyList()
        // Malformed JSON gives an empty list; entries with invalid targets are skipped and at most
        // 10 are kept.
        return try {
            val arr = JSONArray(s); (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o ->
                val target = o.optString("target")
                if (!target.isValidTarget()) null else RecentConn(target, o.optString("pw"),
                    o.optString("real_id"), o.optLong("last_at"))
            } }.take(10)
        } catch (_: Exception) { emptyList() }
    }

    /** True when a discovered device / target id refers to a phone. Thin alias over [TargetIdentity]. */
    private fun String.isPhoneTarget(): Boolean = TargetIdentity.isPhone(this)
    /** True when a connect target is one we can open a session for (a device or a phone). */
    private fun String.isValidTarget(): Boolean = TargetIdentity.isDevice(this) || isPhoneTarget()
}
