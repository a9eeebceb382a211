/*
 * Tests session-level helpers. It covers call routing between request sequence, call id and
 * answering device, and display geometry for each DisplayMode on a 1000×500 canvas. It also checks
 * the grid packet parser against packets built byte by byte, the P2P transport over loopback
 * sockets, and AURP header encoding. Most tests are pure; the P2P test opens real UDP sockets and
 * a transport, and closes them in a finally block.
 */
package com.zenrelix.remote

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules a session rests on: call routing, display geometry, grid packets, AURP framing. */
class SessionRulesTest {
    private val eps = 1e-3f

    @Test fun callRouting() {
        val r = CallRouting()
        // begin stores sequence 5 and the target device; an acknowledgement must carry that
        // sequence to count.
        r.begin(5, "200000002")
        assertFalse(r.accepts("c-1", "200000002"))              // no echo yet
        assertFalse(r.acknowledge(4, "c-1"))                    // stale sequence
        assertTrue(r.acknowledge(5, "c-1"))
        // Repeating the accepted call id stays true; once an id is acknowledged, a different one
        // is refused.
        assertTrue(r.acknowledge(5, "c-1"))                     // same id again
        assertFalse(r.acknowledge(5, "c-2"))                    // a second id
        assertTrue(r.accepts("c-1", "200000002"))
        assertFalse(r.accepts("c-2", "200000002"))
        // The answer must come from the 9-digit target itself; a different or malformed id is
        // refused.
        assertFalse(r.accepts("c-1", "200000003"))              // another 9-digit peer
        assertFalse(r.accepts("c-1", "20000000x"))
        r.clear()
        // clear drops the pending call together with its acknowledged id.
        assertFalse(r.pending)
        assertFalse(r.accepts("c-1", "200000002"))
        // A target that is not a 9-digit id accepts any 9-digit answerer.
        r.begin(1, "13800000001")
        // 13800000001 has 11 digits, so it is not treated as a device id, and any 9-digit answerer
        // is accepted after the acknowledgement.
        assertTrue(r.acknowledge(1, "c-9"))
        assertTrue(r.accepts("c-9", "200000006"))
        assertTrue(CallRouting.matches("c", "200000002", "c", "200000002"))
        // An empty call id does not match, even when both sides are equal.
        assertFalse(CallRouting.matches("", "200000002", "", "200000002"))
        assertFalse(CallRouting.matches("c", "200000002", "c", "200000003"))
    }

    @Test fun displayGeometry() {
        // Every case uses a 1000×500 canvas. fw and fh are the frame size, and nw and nh the
        // host's native size, 0 when unknown.
        fun g(mode: DisplayMode, fw: Int, fh: Int, nw: Int = 0, nh: Int = 0, dpi: Int = 96, d: Float = 1f) =
            displayGeometry(mode, 1000, 500, fw, fh, nw, nh, dpi, d)
        // Fit letterboxes 16:9 into 2:1: full height, centred across.
        val fit = g(DisplayMode.Fit, 1920, 1080)
        // Fit keeps the height at 500, so the width is 500 × 1920 / 1080 ≈ 888.9, leaving (1000 −
        // 888.9) / 2 ≈ 55.6 px on each side.
        assertEquals(500f * 1920 / 1080, fit.w, eps)
        assertEquals(500f, fit.h, eps)
        assertEquals((1000f - fit.w) / 2, fit.x, eps)
        assertEquals(0f, fit.y, eps)
        assertEquals(1f, fit.baseZoom, eps)
        // Stretch fills the whole canvas and keeps base zoom 1.
        assertEquals(DisplayGeometry(0f, 0f, 1000f, 500f, 1f), g(DisplayMode.Stretch, 1920, 1080))
        // Native: native pixels per shown pixel, from the host's size or else the frame's.
        assertEquals(3840f / fit.w, g(DisplayMode.Native, 1920, 1080, 3840, 2160).baseZoom, eps)
        assertEquals(1920f / fit.w, g(DisplayMode.Native, 1920, 1080).baseZoom, eps)
        // HostScale: density × native × 96 / dpi; a DPI outside 48..960 counts as 96.
        assertEquals(1f, g(DisplayMode.HostScale, 1000, 500, dpi = 192, d = 2f).baseZoom, eps)
        // DPI 10 is outside 48..960, so 96 is used instead: 2 × 1 × 96 / 96 = 2.
        assertEquals(2f, g(DisplayMode.HostScale, 1000, 500, dpi = 10, d = 2f).baseZoom, eps)
        // No frame yet: 16:9 and no native ratio.
        val none = g(DisplayMode.Native, 0, 0)
        // Without a frame, the shown width follows 16:9 at full height: 500 × 16 / 9 ≈ 888.9.
        assertEquals(500f * 16 / 9, none.w, eps)
        assertEquals(1f, none.baseZoom, eps)
    }

    @Test fun gridPacketParser() {
        // 1000x500 in 500x500 tiles: two tiles.
        fun packet(flags: Int, records: List<Triple<Int, Int, ByteArray>>, trailer: ByteArray = ByteArray(0)): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            fun u16(v: Int) { out.write(v and 0xFF); out.write(v shr 8) }
            // The header is 13 bytes: lead byte 7, then width, height, tile width and tile height
            // as little-endian u16, a flags byte, u16 sequence 9, and a record count byte.
            out.write(7); u16(1000); u16(500); u16(500); u16(500); out.write(flags); u16(9); out.write(records.size)
            for ((idx, seq, body) in records) {
                // Each record has 7 header bytes (tile index, sequence, a flag byte set when the
                // sequence is 0, a 4-byte little-endian body length) followed by the body.
                out.write(idx); out.write(seq); out.write(if (seq == 0) 1 else 0)
                for (i in 0 until 4) out.write(body.size shr (8 * i))
                out.write(body)
            }
            out.write(trailer)
            return out.toByteArray()
        }
        val b = packet(0, listOf(Triple(0, 0, byteArrayOf(1, 2, 3)), Triple(1, 5, byteArrayOf(4))))
        // 1000 / 500 gives 2 columns and 500 / 500 gives 1 row. The first body starts at 13 + 7 =
        // 20, and the second at 20 + 3 + 7 = 30.
        val p = GridPacketParser.parse(b, 0, b.size, 6)!!
        assertEquals(2, p.columns); assertEquals(1, p.rows); assertEquals(9, p.sequence)
        assertEquals(GridRecord(0, 0, true, 20, 3), p.records[0])
        assertEquals(GridRecord(1, 5, false, 30, 1), p.records[1])
        // At an offset inside a larger buffer.
        val framed = byteArrayOf(0x7F) + b
        // Offsets are absolute within the buffer, so the same body is found at 20 + 1 = 21.
        assertEquals(21, GridPacketParser.parse(framed, 1, b.size, 6)!!.records[0].offset)
        // The records end one byte before the given length, and a leftover byte rejects the
        // packet.
        assertNull(GridPacketParser.parse(b + 0.toByte(), 0, b.size + 1, 6))                    // trailing byte
        // A limit of 1 against this two-record packet fails.
        assertNull(GridPacketParser.parse(b, 0, b.size, 1))                            // over budget
        // This packet is 13 + 7 + 1 = 21 bytes, and index 2 lies outside the two tiles.
        assertNull(GridPacketParser.parse(packet(0, listOf(Triple(2, 0, byteArrayOf(1)))), 0, 21, 6))  // index ≥ tiles
        val dup = packet(0, listOf(Triple(0, 0, byteArrayOf(1)), Triple(0, 1, byteArrayOf(1))))
        // Two records for tile 0 in one packet are rejected.
        assertNull(GridPacketParser.parse(dup, 0, dup.size, 6))
        // Keepalive: no records allowed.
        val alive = packet(2, emptyList())
        // Flag 2 marks a keepalive with zero records; the same flag with one record is rejected
        // below.
        assertTrue(GridPacketParser.parse(alive, 0, alive.size, 6)!!.keepalive)
        val badAlive = packet(2, listOf(Triple(0, 0, byteArrayOf(1))))
        assertNull(GridPacketParser.parse(badAlive, 0, badAlive.size, 6))
        // Flag 4: a little-endian echo trails the records.
        val echo = packet(4, listOf(Triple(0, 0, byteArrayOf(1))), byteArrayOf(0x10, 0x27, 0, 0, 0, 0, 0, 0))
        // Flag 4 reads 8 trailing bytes little-endian: 0x10, 0x27 gives 0x2710 = 10000 ms.
        val e = GridPacketParser.parse(echo, 0, echo.size, 6)
        assertNotNull(e); assertEquals(10_000L, e!!.echoMs); assertEquals(1, e.records.size)
    }

    @Test fun p2pFramesOnlyFromTheSelectedPeer() {
        val frames = LinkedBlockingQueue<ByteArray>()
        // The first callback discards outgoing signalling; the second puts each delivered frame on
        // the queue.
        val transport = P2PTransport({ _, _ -> }, { frames.put(it) })
        // soTimeout limits the receive below to 5 s, so a missing ping fails instead of hanging.
        val peer = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5_000 }
        val other = DatagramSocket(0, InetAddress.getLoopbackAddress())
        transport.start()
        try {
            val candidate = JSONObject().put("ip", "127.0.0.1").put("port", peer.localPort)
            // One ICE candidate pointing at the peer socket makes the transport send its ping
            // there.
            transport.ingestSignal("ice", JSONObject().put("candidates", JSONArray().put(candidate)))
            // The app pings the peer's candidate; the peer's pong selects that path.
            val ping = DatagramPacket(ByteArray(64), 64).also { peer.receive(it) }
            fun send(from: DatagramSocket, type: Int, id: Long, payload: ByteArray) {
                // A 16-byte AURP header (type, id, part 0 of 1, payload length) followed by the
                // payload.
                val b = ByteArray(16 + payload.size).also { AurpWire.writeHeader(it, type, id, 0, 1, payload.size); payload.copyInto(it, 16) }
                from.send(DatagramPacket(b, b.size, ping.socketAddress))
            }
            // Type 1 with a 4-byte payload acts as the pong; the loop then waits up to 5 s for
            // connected.
            send(peer, 1, 1, ByteArray(4))
            val end = System.currentTimeMillis() + 5_000
            while (!transport.connected && System.currentTimeMillis() < end) Thread.sleep(10)
            // The type-2 frame from the unselected socket must be dropped. Only the peer's frame
            // may reach the queue, and nothing more within 200 ms.
            send(other, 2, 5, byteArrayOf(1, 2))
            send(peer, 2, 6, byteArrayOf(3, 4))
            assertArrayEquals(byteArrayOf(3, 4), frames.poll(5, TimeUnit.SECONDS))
            assertNull(frames.poll(200, TimeUnit.MILLISECONDS))
        } finally {
            // Stopping the transport and closing both sockets in finally releases them even when
            // an assertion fails.
            transport.stop(); peer.close(); other.close()
        }
    }

    @Test fun aurpWire() {
        // Matches the exact token key1 among "+"-separated parts; key10 does not count, and an
        // empty string has no tokens.
        assertTrue(AurpWire.supportsKeyRequest("h264+key1"))
        assertTrue(AurpWire.supportsKeyRequest("key1"))
        assertFalse(AurpWire.supportsKeyRequest("key10+h264"))
        assertFalse(AurpWire.supportsKeyRequest(""))
        // Magic "AURP", version 1, type 11, frame id, part 0 of 1, no payload — all big-endian.
        assertArrayEquals(
            byteArrayOf(0x41, 0x55, 0x52, 0x50, 1, 11, 0x01, 0x02, 0x03, 0x04, 0, 0, 0, 1, 0, 0),
            AurpWire.keyRequest(0x01020304L),
        )
        val buf = ByteArray(16)
        // Type 2, id 0xFFFFFFFF, part 3, count 0x1234, payload length 1400.
        AurpWire.writeHeader(buf, 2, 0xFFFFFFFFL, 3, 0x1234, 1400)
        // The id fills bytes 6 to 9 big-endian, each 0xFF.
        assertArrayEquals(byteArrayOf(-1, -1, -1, -1), buf.copyOfRange(6, 10))
        // Then part 3, count 0x1234 and length 1400 = 0x0578, each as a big-endian u16.
        assertArrayEquals(byteArrayOf(0, 3, 0x12, 0x34, 0x05, 0x78), buf.copyOfRange(10, 16))
    }
}
