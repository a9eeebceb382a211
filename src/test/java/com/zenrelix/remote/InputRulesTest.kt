/*
 * Checks the pure helpers behind remote input with plain JUnit assertions; each test builds its
 * inputs by hand and compares them with fixed results. Text is cut into chunks of 64 UTF-16 units,
 * and held buttons and keys are tracked so they can be released later. Mode and permission gates
 * decide whether input goes out at all. Cursor records are parsed from byte ranges, and SEI values
 * are found inside hand-built H.264 access units. No test shares state with another.
 */
package com.zenrelix.remote

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules remote input rests on: text chunks, held input, input gating, cursor bodies, H.264 SEI. */
class InputRulesTest {
    @Test fun textInputChunks() {
        assertEquals(emptyList<String>(), TextInputChunks.split(""))
        // A 130-unit string splits as 64 + 64 + 2: each chunk is filled to 64 UTF-16 units, and
        // the remainder forms the last chunk.
        assertEquals(listOf(64, 64, 2), TextInputChunks.split("a".repeat(130)).map { it.length })
        // A surrogate pair across the 64-unit boundary moves whole into the next chunk.
        val s = "a".repeat(63) + "😀" + "b"
        // The emoji takes units 63 and 64, so a cut at 64 would split the pair. The first chunk
        // therefore stops at 63 units, and the second carries both emoji units plus b.
        assertEquals(listOf("a".repeat(63), "😀b"), TextInputChunks.split(s))
    }

    @Test fun heldInputState() {
        val h = HeldInputState()
        h.button("left", down = true, sent = true)
        h.button("right", down = true, sent = false)          // never sent: not held
        h.key(0x11 to false, down = true, sent = true)
        h.key(0x25 to true, down = true, sent = true)
        h.key(0x43 to false, down = true, sent = true)
        h.key(0x43 to false, down = false, sent = false)     // any release clears
        // Key 0x43 was pressed and then released, so it is missing from the release list below.
        // Only 0x11 and 0x25 remain, and they come back in reverse press order.
        assertTrue(h.hasButton("left")); assertFalse(h.hasButton("right")); assertFalse(h.hasKey(0x43 to false))
        // Buttons first, then keys newest first; the state is empty afterwards.
        assertEquals(listOf(HeldInput("left"), HeldInput(key = 0x25 to true), HeldInput(key = 0x11 to false)), h.takeReleases())
        assertEquals(emptyList<HeldInput>(), h.takeReleases())
    }

    @Test fun inputGating() {
        assertEquals("control", InputPolicy.effectiveMode("control", null))
        assertEquals("control", InputPolicy.effectiveMode("control", true))
        assertEquals("view", InputPolicy.effectiveMode("control", false))
        // The mode string is compared exactly, so "Control" with a capital falls back to view even
        // when control is granted.
        assertEquals("view", InputPolicy.effectiveMode("Control", true))
        assertEquals("view", InputPolicy.effectiveMode("view", true))
        assertTrue(InputPolicy.useUdp("mouse_move"))
        assertFalse(InputPolicy.useUdp("mouse_btn")); assertFalse(InputPolicy.useUdp("key"))
        assertTrue(SessionPermissions.mayRequestControl("control")); assertFalse(SessionPermissions.mayRequestControl("view"))
        // While control is not yet known, a control-mode session may send. Once it is known,
        // hasControl decides, and view mode blocks input in every case shown.
        assertTrue(SessionPermissions.maySendInput("control", controlKnown = false, hasControl = false))
        assertTrue(SessionPermissions.maySendInput("control", controlKnown = true, hasControl = true))
        assertFalse(SessionPermissions.maySendInput("control", controlKnown = true, hasControl = false))
        assertFalse(SessionPermissions.maySendInput("view", controlKnown = false, hasControl = true))
    }

    @Test fun cursorWire() {
        // Offset 1 with length 3 reads the bytes 0, 0, 0x7F. The flag byte is 0, and the next two
        // bytes form 0x7F00 = 32512, read little-endian.
        assertEquals(32512 to false, CursorWire.parse(byteArrayOf(9, 0, 0x00, 0x7F), 1, 3))
        assertEquals(0 to true, CursorWire.parse(byteArrayOf(1, 0, 0), 0, 3))
        // A zero flag byte with id 0 is rejected, while a nonzero flag with id 0 (above) is
        // accepted.
        assertNull(CursorWire.parse(byteArrayOf(0, 0, 0), 0, 3))                  // visible id 0
        assertNull(CursorWire.parse(byteArrayOf(0, 1, 0, 0), 0, 4))               // wrong length
        assertNull(CursorWire.parse(byteArrayOf(0, 1, 0), 1, 3))                  // past the end
        assertTrue(CursorDisplayPolicy.accepts(0, true)); assertFalse(CursorDisplayPolicy.accepts(0, false))
        // 0x10000 is one past the 16-bit range, and it is refused.
        assertFalse(CursorDisplayPolicy.accepts(0x10000, false))
    }

    @Test fun h264Nal() {
        // An SEI NAL with one user-data-unregistered message: 16-byte id, 8-byte big-endian value.
        fun sei(id: String, value: Long): ByteArray {
            // The 16 ASCII id bytes are followed by the value shifted down by 56, 48, … 0 bits,
            // which gives 8 bytes, most significant first.
            val payload = id.toByteArray(Charsets.US_ASCII) + ByteArray(8) { (value shr (56 - 8 * it)).toByte() }
            // Payload type 5, one size byte (24 here), the payload itself, then the 0x80 stop bit
            // that ends the RBSP.
            val rbsp = byteArrayOf(5, payload.size.toByte()) + payload + byteArrayOf(0x80.toByte())
            // A four-byte start code followed by NAL header 6, the SEI type.
            val out = ByteArrayOutputStream().apply { write(byteArrayOf(0, 0, 0, 1, 6)) }
            var zeros = 0
            for (b in rbsp) {   // emulation prevention, as an encoder writes it
                // After two zero bytes, any byte up to 3 gets a 0x03 inserted before it. The id's
                // trailing zero plus the six leading zeros of 0x0102 therefore gain escape bytes,
                // which the parser has to skip.
                if (zeros >= 2 && (b.toInt() and 0xFF) <= 3) { out.write(3); zeros = 0 }
                out.write(b.toInt()); zeros = if (b.toInt() == 0) zeros + 1 else 0
            }
            return out.toByteArray()
        }
        // 0x65 has NAL type 5, an IDR slice; 0x41 below has type 1, a non-IDR slice.
        val idr = byteArrayOf(0, 0, 0, 1, 0x65, 1, 2)
        val slice = byteArrayOf(0, 0, 0, 1, 0x41, 1, 2)
        val au = sei("HeLinkFrameSeq1\u0000", 0x0102) + sei("ZenreLixEchoTs1\u0000", 1_700_000_000_123L) + idr
        assertEquals(0x0102L, H264Nal.findSeq(au, 0, au.size))
        assertEquals(1_700_000_000_123L, H264Nal.findEcho(au, 0, au.size))
        assertTrue(H264Nal.hasIdr(au, 0, au.size)); assertFalse(H264Nal.hasIdr(slice, 0, slice.size))
        // SEI after the first slice, a negative value, a foreign id and a bad range all read as absent.
        val late = slice + sei("HeLinkFrameSeq1\u0000", 7)
        // -1 means absent. Here the SEI comes only after a type-1 slice, so it is not reported.
        assertEquals(-1L, H264Nal.findSeq(late, 0, late.size))
        val neg = sei("HeLinkFrameSeq1\u0000", -5)
        assertEquals(-1L, H264Nal.findSeq(neg, 0, neg.size))
        val other = sei("SomeOtherUuid00\u0000", 9)
        assertEquals(-1L, H264Nal.findEcho(other, 0, other.size))
        // Starting 4 bytes in, inside the first NAL, with the same third argument also gives -1.
        assertEquals(-1L, H264Nal.findSeq(au, 4, au.size))
    }
}
