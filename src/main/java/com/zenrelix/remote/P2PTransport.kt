/*
 * Runs a peer-to-peer UDP link over one socket. start opens the socket and spawns one daemon
 * worker thread, which fetches a STUN reflexive address and advertises candidates through
 * onSignal. The worker then loops: it receives packets, pings candidates or the chosen path, and
 * sweeps stale frame fragments. Remote candidates arrive through ingestSignal on other threads and
 * are guarded by remoteLock, while volatile fields let sendInput and sendKeyRequest callers see
 * path changes made by the worker. The first ping or pong fixes the selected path, and a relay
 * path is swapped for a direct one when a direct peer answers.
 */
package com.zenrelix.remote

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * AURP P2P UDP 传输。
 * 单 worker 线程：STUN + 候选 + ping/pong + 收发 + 帧重组。
 */
class P2PTransport(
    private val onSignal: (String, JSONObject) -> Unit,
    private val onFrame: (ByteArray) -> Unit,
    private val onFrameLost: () -> Unit = {},
    private val onCursor: (Int, Boolean) -> Unit = { _, _ -> },
) {
    // Set true by the worker on the first ping or pong and never cleared in this class; sendInput
    // and sendKeyRequest send nothing until it is true.
    @Volatile var connected = false
        private set
    // 对端是否在 ice.feat 中声明支持 key_request
    @Volatile private var peerKeyRequests = false

    // 中继：由 setRelay 配置
    @Volatile private var relayEp: InetSocketAddress? = null
    // Sent as the relay bind payload; sendRelayBind skips the bind when the token is empty or
    // longer than 80 bytes.
    private var relayToken: ByteArray = ByteArray(0)
    @Volatile private var relayEnabled = false

    // Returns silently on an empty host, port 0, an empty token or a resolution error, and the
    // relay then stays disabled. InetAddress.getByName may block on a DNS lookup.
    fun setRelay(host: String, port: Int, token: String) {
        if (host.isEmpty() || port == 0 || token.isEmpty()) return
        try {
            relayEp = InetSocketAddress(InetAddress.getByName(host), port)
            relayToken = token.toByteArray(Charsets.US_ASCII)
            relayEnabled = true
        } catch (_: Exception) {}
    }

    // Set once by start; localPort is advertised as the port of every host candidate.
    private var sock: DatagramSocket? = null
    private var localPort = 0
    // Deduplicated peer addresses taken from signalled candidates and from the sources of incoming
    // pings; readers copy it under remoteLock and send outside the lock.
    private val remoteCands = mutableListOf<InetSocketAddress>()
    private val remoteLock = Any()
    @Volatile private var selected: InetSocketAddress? = null
    @Volatile private var reflexive: InetSocketAddress? = null
    @Volatile private var stop = false
    // Stays false until the first advertisement is sent, so resend requests that arrive earlier
    // are ignored.
    @Volatile private var advertised = false
    // 上次回应对端重发请求的时间（冷却用）
    @Volatile private var lastResendReply = 0L
    // nextPing is used only on the worker thread; nextInput is advanced inside the synchronized
    // sendInput.
    private var nextPing = 1
    private var nextInput = 1L
    // One transaction ID is reused for every STUN request, so parseStun matches any reply with a
    // single comparison.
    private val stunTxn = ByteArray(12).also { Random.nextBytes(it) } // Kotlin Random ≠ java.util.Random

    // received counts distinct non-empty fragments; tFirst is the creation time that sweep checks
    // against its 250 ms limit.
    private class Partial(val count: Int) {
        val chunks = arrayOfNulls<ByteArray>(count)
        var received = 0
        val tFirst = System.currentTimeMillis()
    }
    // Used only from the worker thread (onPacket and sweep), so it has no lock.
    private val reassembly = HashMap<Long, Partial>()
    // Insertion order lets markDone evict the oldest ids first.
    private val doneIds = LinkedHashSet<Long>() // 已完成帧，防乱序包重新开启

    // Does nothing while a socket exists. If the socket cannot be created, no thread starts and
    // connected stays false. The 100 ms timeout makes receive return regularly, so the loop can
    // run its timers and notice stop.
    fun start() {
        if (sock != null) return
        try {
            val s = DatagramSocket()
            s.soTimeout = 100
            s.receiveBufferSize = 1 shl 20
            sock = s; localPort = s.localPort
        } catch (_: Exception) { return }
        thread(name = "p2p", isDaemon = true) { workerLoop() }
    }
    // Closing the socket unblocks a pending receive, and the worker then sees stop and exits.
    fun stop() { stop = true; try { sock?.close() } catch (_: Exception) {} ; sock = null }

    // Only "ice" signals are used. A resend request is answered at most once per 3 s: replies at
    // t=0 and t=3000 are sent, but one at t=2000 is skipped.
    fun ingestSignal(kind: String, payload: JSONObject?) {
        if (kind != "ice" || payload == null) return
        // feat：对端是否应答 key_request
        if (payload.has("feat")) peerKeyRequests = AurpWire.supportsKeyRequest(payload.optString("feat"))
        // 对端请求重发候选 → 冷却 3s 内至多回发一次
        if (payload.optBoolean("resend", false) && advertised) {
            val now = System.currentTimeMillis()
            if (now - lastResendReply >= 3000) {
                lastResendReply = now
                Log.i(TAG, "对端请求重发候选 → 已回发")
                advertise()
            }
        }
        val arr = payload.optJSONArray("candidates") ?: return
        synchronized(remoteLock) {
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val ip = c.optString("ip"); val port = c.optInt("port")
                // Entries without an ip or with port 0 are skipped, and addresses that fail to
                // resolve are dropped.
                if (ip.isEmpty() || port == 0) continue
                try {
                    val a = InetSocketAddress(InetAddress.getByName(ip), port)
                    if (remoteCands.none { it == a }) remoteCands.add(a)
                } catch (_: Exception) {}
            }
        }
    }

    // Timeline from t0: STUN is resent every 250 ms until a reflexive address arrives or 2.5 s
    // pass. Pings go out every 100 ms for 2 s, then every 300 ms, and relay binds and pings start
    // at 1 s while unconnected.
    private fun workerLoop() {
        val s = sock ?: return
        gatherAndAdvertise(s)
        val t0 = System.currentTimeMillis()
        val buf = ByteArray(2048)
        var lastPingAt = 0L
        var lastStunAt = 0L
        while (!stop) {
            try {
                val pkt = DatagramPacket(buf, buf.size)
                s.receive(pkt)
                onPacket(buf, pkt.length, pkt.socketAddress as InetSocketAddress)
            } catch (_: SocketTimeoutException) {} catch (_: Exception) { if (stop) return }
            val now = System.currentTimeMillis()
            // STUN 重试：前 2.5s 内未取得 reflexive 地址则每 250ms 重发
            if (reflexive == null && now - t0 < 2500 && now - lastStunAt >= 250) {
                sendStun(s); lastStunAt = now
            }
            // 探活：前 2s 每 100ms，之后每 300ms。
            // 未连接时探所有候选，1s 后加上中继；已连接时探当前路径
            if (now - lastPingAt >= if (now - t0 < 2000) 100 else 300) {
                if (!connected) {
                    val cands = synchronized(remoteLock) { remoteCands.toList() }
                    for (c in cands) sendPing(s, c)
                    if (relayEnabled && now - t0 >= 1000) {
                        sendRelayBind(s)
                        relayEp?.let { sendPing(s, it) }
                    }
                } else {
                    selected?.let { sendPing(s, it) }
                    // 走中继时每 2s 重新 bind，并尝试升级为直连
                    relayEp?.let { r -> if (relayEnabled && selected == r) {
                        if (now - lastRelayBind >= 2000) sendRelayBind(s)
                        probeDirectWhileRelayed(s, r, now)
                    } }
                }
                lastPingAt = now
            }
            // Runs on every iteration, so fragment expiry is checked about every 100 ms even
            // without traffic.
            sweep(now)
        }
    }

    // Blocks the worker for 300 ms plus up to one 100 ms receive before advertising. If that
    // packet is a STUN reply, parseStun advertises too, so the candidates are sent twice.
    private fun gatherAndAdvertise(s: DatagramSocket) {
        sendStun(s)
        // 主循环启动前先处理一个回包（通常是 STUN 回包）
        Thread.sleep(300)
        try {
            val pkt = DatagramPacket(ByteArray(2048), 2048)
            s.receive(pkt)
            onPacket(pkt.data, pkt.length, pkt.socketAddress as InetSocketAddress)
        } catch (_: Exception) {}
        advertise()
        advertised = true
    }

    // 走中继时按退避节奏向对端直连候选发 ping：前 30 次每 1s，之后每 5s；
    // 收到直连 pong 后在 onPacket 中切回直连
    private var upgradeProbes = 0
    private var lastUpgradeProbe = 0L
    // Probes 1 to 30 go out one second apart, then one every 5 s. If no IPv4 candidate other than
    // the relay was pinged, it asks the peer to resend candidates on probe 2 and on every 20th
    // probe (20, 40, ...).
    private fun probeDirectWhileRelayed(s: DatagramSocket, rel: InetSocketAddress, now: Long) {
        val interval = if (upgradeProbes < 30) 1000L else 5000L
        if (now - lastUpgradeProbe < interval) return
        lastUpgradeProbe = now; upgradeProbes++
        val cands = synchronized(remoteLock) { remoteCands.toList() }
        var sentV4 = false
        for (c in cands) {
            if (c == rel) continue
            sendPing(s, c)
            if (c.address is Inet4Address) sentV4 = true
        }
        // 没有可探的 IPv4 直连候选 → 请对端重发候选
        if (!sentV4 && (upgradeProbes == 2 || upgradeProbes % 20 == 0)) {
            Log.i(TAG, "中转中且无对端直连候选 → 请对端重发候选")
            advertise(askResend = true)
        }
    }
    // Updated by sendRelayBind and compared against the 2 s rebind interval in workerLoop.
    private var lastRelayBind = 0L

    // Builds one host candidate per local IPv4 address with localPort, plus a srflx candidate once
    // the reflexive address is known; askResend adds the resend flag that ingestSignal on the peer
    // answers.
    private fun advertise(askResend: Boolean = false) {
        val arr = JSONArray()
        for (ip in localIPv4()) arr.put(JSONObject().put("ip", ip).put("port", localPort).put("type", "host"))
        reflexive?.let { arr.put(JSONObject().put("ip", it.address.hostAddress).put("port", it.port).put("type", "srflx")) }
        val payload = JSONObject().put("candidates", arr)
        if (askResend) payload.put("resend", true)
        onSignal("ice", payload)
    }

    // Skips interfaces that are down or loopback, and skips non-IPv4, loopback and link-local
    // addresses; an enumeration error returns whatever was gathered so far, possibly nothing.
    private fun localIPv4(): List<String> {
        val out = mutableListOf<String>()
        try {
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp || ni.isLoopback) continue
                for (a in Collections.list(ni.inetAddresses)) {
                    if (a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) a.hostAddress?.let { out.add(it) }
                }
            }
        } catch (_: Exception) {}
        return out
    }

    // A STUN success response (type 0x0101 plus the magic cookie) goes to parseStun. Every other
    // packet needs a 16-byte header with MAGIC and version byte 1: type at 5, frame id at 6–9,
    // index at 10–11, count at 12–13, payload length at 14–15.
    private fun onPacket(b: ByteArray, len: Int, from: InetSocketAddress) {
        // STUN 回包
        if (len >= 20 && readU16(b, 0) == 0x0101 && readU32(b, 4) == STUN_MAGIC) { parseStun(b, len); return }
        if (len < HDR || readU32(b, 0) != MAGIC || (b[4].toInt() and 0xFF) != 1) return
        if (b[5].toInt() and 0x80 != 0) return // 类型字节最高位置位的包忽略
        val type = b[5].toInt() and 0x7F
        val frameId = readU32(b, 6)
        val idx = readU16(b, 10)
        val cnt = readU16(b, 12)
        val plen = readU16(b, 14)
        // Drops packets whose declared payload runs past the received bytes.
        if (HDR + plen > len) return
        when (type) {
            T_PING -> { // ping → pong，并记录来源候选
                val s = sock ?: return
                // The pong echoes the ping's 4-byte sequence, or the frame id if the payload is
                // shorter.
                sendPong(s, from, if (plen >= 4) readU32(b, HDR).toInt() else frameId.toInt())
                synchronized(remoteLock) { if (remoteCands.none { it == from }) remoteCands.add(from) }
                // 尚无 selected 则采用来源；走中继时向直连来源回探
                if (selected == null) selected = from
                // While relayed, a direct ping is answered with a ping of our own, so that the
                // peer's direct pong can upgrade the path here.
                if (relayEp != null && selected == relayEp && from != relayEp) sendPing(s, from)
                connected = true
            }
            T_PONG -> { // pong：首个 pong 确定路径；走中继时收到直连 pong 则升级为直连
                val sel = selected
                when {
                    sel == null -> selected = from
                    relayEp != null && sel == relayEp && from != relayEp ->
                        { selected = from; Log.i(TAG, "中转 → 直连升级 via ${from.address.hostAddress}:${from.port}") }
                    else -> {}
                }
                connected = true
            }
            T_FRAME -> if (from == selected) reassemble(frameId, idx, cnt, b, plen) // 帧分片只收当前路径
            9 -> { // 光标：只接受当前路径上的单包光标消息
                // Type 9 is accepted only as a single fragment with a 3-byte payload, from the
                // selected path, after connecting; a null parse result drops it.
                if (connected && from == selected && idx == 0 && cnt == 1 && plen == 3) {
                    val c = CursorWire.parse(b, HDR, plen) ?: return
                    onCursor(c.first, c.second)
                }
            }
        }
    }

    // Rejects count 0, out-of-range indexes, finished ids, and fragments whose count differs from
    // the first one seen. Example with count 3 and arrivals 2, 0, 0, 1: received goes 1, 2, 2, 3.
    // The duplicate index 0 is not counted, then the chunks are joined in index order.
    private fun reassemble(frameId: Long, idx: Int, cnt: Int, b: ByteArray, plen: Int) {
        if (cnt == 0 || idx >= cnt) return
        if (doneIds.contains(frameId)) return
        var p = reassembly[frameId]
        if (p == null) { p = Partial(cnt); reassembly[frameId] = p }
        if (p.count != cnt) return
        if (idx < p.chunks.size && p.chunks[idx] == null && plen > 0) {
            p.chunks[idx] = b.copyOfRange(HDR, HDR + plen)
            p.received++
        }
        if (p.received == p.count) {
            val out = ByteArray(p.chunks.sumOf { it?.size ?: 0 })
            var off = 0
            for (c in p.chunks) { c?.let { System.arraycopy(it, 0, out, off, it.size); off += it.size } }
            reassembly.remove(frameId)
            // Marking the id done before delivery makes late copies of this frame's fragments get
            // ignored.
            markDone(frameId)
            onFrame(out)
        }
    }

    // A partial frame older than 250 ms (for example, started at 1000 and checked at 1251) is
    // marked done and removed. onFrameLost fires when fragment 0 is missing or empty, or when its
    // first byte is 2.
    private fun sweep(now: Long) {
        val it = reassembly.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (now - e.value.tFirst > 250) {
                val id = e.key
                markDone(id)
                it.remove()
                // 按帧首字节判别类型：未知或类型 2 才通知丢帧
                val first = e.value.chunks[0]
                val kind = if (first == null || first.isEmpty()) -1 else (first[0].toInt() and 255)
                if (kind == -1 || kind == 2) onFrameLost()
            }
        }
    }
    // Keeps at most 512 ids, dropping the oldest; adding an id already present changes nothing.
    private fun markDone(id: Long) {
        if (doneIds.add(id)) { while (doneIds.size > 512) doneIds.remove(doneIds.first()) }
    }

    // Synchronized so concurrent callers get distinct nextInput values. Payloads must be 1 to 1100
    // bytes and go out as a single fragment (index 0, count 1). The sequence is masked to 32 bits,
    // and the result reports only whether the socket send succeeded.
    @Synchronized
    fun sendInput(payload: ByteArray): Boolean {
        if (!connected || stop || payload.isEmpty() || payload.size > MAXPAY) return false
        val s = sock ?: return false
        val sel = selected ?: return false
        val buf = ByteArray(HDR + payload.size)
        writeHeader(buf, T_INPUT, nextInput++ and 0xFFFFFFFFL, 0, 1, payload.size)
        System.arraycopy(payload, 0, buf, HDR, payload.size)
        return send(s, buf, sel)
    }

    /** 关键帧请求：尽力投递（UDP），发两次。
     *  对端未声明支持 key_request 或未连接时不发，返回 false */
    fun sendKeyRequest(id: Long): Boolean {
        // The same datagram is sent twice, and the result is true if either send call succeeded.
        if (!peerKeyRequests || !connected || stop) return false
        val s = sock ?: return false
        val sel = selected ?: return false
        val msg = AurpWire.keyRequest(id)
        val a = send(s, msg, sel)
        val b = send(s, msg, sel)
        return a || b
    }

    // ---- 发送（不抛异常）----
    private fun sendPing(s: DatagramSocket, dst: InetSocketAddress) {
        // The sequence is used as both the frame id and the 4-byte payload, which the peer's pong
        // echoes back.
        val seq = nextPing++
        val buf = ByteArray(HDR + 4)
        writeHeader(buf, T_PING, seq.toLong(), 0, 1, 4)
        putU32(buf, HDR, seq.toLong())
        send(s, buf, dst)
    }

    private fun sendPong(s: DatagramSocket, dst: InetSocketAddress, seq: Int) {
        val buf = ByteArray(HDR + 4)
        writeHeader(buf, T_PONG, seq.toLong(), 0, 1, 4)
        putU32(buf, HDR, seq.toLong())
        send(s, buf, dst)
    }

    private fun sendRelayBind(s: DatagramSocket) {
        val r = relayEp ?: return
        val tk = relayToken; if (tk.isEmpty() || tk.size > 80) return
        val buf = ByteArray(HDR + tk.size)
        writeHeader(buf, T_RELAY_BIND, 0, 0, 1, tk.size)
        System.arraycopy(tk, 0, buf, HDR, tk.size)
        send(s, buf, r)
        lastRelayBind = System.currentTimeMillis()
    }

    // Swallows every send error and reports it as false.
    private fun send(s: DatagramSocket, data: ByteArray, dst: InetSocketAddress): Boolean {
        return try { s.send(DatagramPacket(data, data.size, dst)); true } catch (_: Exception) { false }
    }

    // ---- STUN Binding ----
    private fun sendStun(s: DatagramSocket) {
        // A 20-byte Binding request with no attributes, the magic cookie and the shared
        // transaction ID, sent to each listed server in turn; a failure for one host does not stop
        // the others.
        val req = ByteArray(20)
        putU16(req, 0, 0x0001); putU16(req, 2, 0)
        putU32(req, 4, STUN_MAGIC)
        System.arraycopy(stunTxn, 0, req, 8, 12)
        for ((host, port) in STUN_HOSTS) {
            try {
                val dst = InetSocketAddress(InetAddress.getByName(host), port)
                s.send(DatagramPacket(req, req.size, dst))
            } catch (_: Exception) {}
        }
    }

    // Ignores replies carrying another transaction ID and walks attributes within the smaller of
    // the declared and received lengths. The first IPv4 XOR-mapped address wins, with the port
    // XORed with 0x2112 and the address XORed with the cookie. Values are padded to 4 bytes, so an
    // attribute with alen 5 advances 4+8 bytes.
    private fun parseStun(b: ByteArray, len: Int) {
        if (!stunTxn.indices.all { b[8 + it] == stunTxn[it] }) return
        val mlen = readU16(b, 2)
        var off = 20
        val end = minOf(20 + mlen, len)
        while (off + 4 <= end) {
            val atype = readU16(b, off)
            val alen = readU16(b, off + 2)
            val vOff = off + 4
            if (vOff + alen > end) break
            if ((atype == 0x0020 || atype == 0x8020) && alen >= 8 && (b[vOff + 1].toInt() and 0xFF) == 0x01) {
                val xport = readU16(b, vOff + 2) xor 0x2112
                val xip = readU32(b, vOff + 4) xor STUN_MAGIC
                val ip = "${(xip shr 24) and 255}.${(xip shr 16) and 255}.${(xip shr 8) and 255}.${xip and 255}"
                try {
                    reflexive = InetSocketAddress(InetAddress.getByName(ip), xport.toInt())
                    // Each matching reply re-advertises, so replies from several servers each send
                    // the candidates again.
                    advertise()   // 取得 reflexive 地址后重新通告候选
                } catch (_: Exception) {}
                return
            }
            off = vOff + ((alen + 3) / 4) * 4
        }
    }

    // ---- 字节 ----
    private fun writeHeader(buf: ByteArray, type: Int, frameId: Long, idx: Int, cnt: Int, plen: Int) =
        AurpWire.writeHeader(buf, type, frameId, idx, cnt, plen)
    private fun putU16(b: ByteArray, i: Int, v: Int) { b[i] = (v shr 8).toByte(); b[i + 1] = v.toByte() }
    private fun putU32(b: ByteArray, i: Int, v: Long) { b[i] = (v shr 24).toByte(); b[i + 1] = (v shr 16).toByte(); b[i + 2] = (v shr 8).toByte(); b[i + 3] = v.toByte() }
    // Big-endian helpers; readU32 returns a Long, so values at or above 2^31 stay positive.
    private fun readU16(b: ByteArray, i: Int) = ((b[i].toInt() and 255) shl 8) or (b[i + 1].toInt() and 255)
    private fun readU32(b: ByteArray, i: Int): Long =
        (((b[i].toLong() and 255) shl 24) or ((b[i + 1].toLong() and 255) shl 16) or
         ((b[i + 2].toLong() and 255) shl 8) or (b[i + 3].toLong() and 255))

    companion object {
        internal const val MAGIC = 0x41555250L
        private const val T_PING = 0; private const val T_PONG = 1; private const val T_FRAME = 2; private const val T_INPUT = 3; private const val T_RELAY_BIND = 8
        // HDR is the fixed header size every packet starts with; MAXPAY caps sendInput payloads.
        private const val HDR = 16; private const val MAXPAY = 1100
        private const val STUN_MAGIC = 0x2112A442L
        private const val TAG = "P2P"
        // 公网 STUN 服务器，按顺序逐个发送 Binding 请求
        private val STUN_HOSTS = listOf(
            "stun.qq.com" to 3478,
            "stun.miwifi.com" to 3478,
            "stun.chat.bilibili.com" to 3478,
            "stun.l.google.com" to 19302,
        )
    }
}
