/*
 * Builds 16-byte big-endian frame headers. keyRequest uses them for a type 11 header with no
 * payload, and it is meant only for peers whose feature string advertises key1.
 */
package com.zenrelix.remote

object AurpWire {
    fun supportsKeyRequest(feat: String): Boolean {
        // The feature list is '+'-separated, and "key1" must appear as a whole token.
        return feat.split('+').contains("key1")
    }

    fun keyRequest(id: Long): ByteArray {
        val header = ByteArray(16)
        writeHeader(header, 11, id, 0, 1, 0)
        return header
    }

    fun writeHeader(
        buf: ByteArray,
        type: Int,
        frameId: Long,
        index: Int,
        count: Int,
        payloadSize: Int,
    ) {
        // The layout is magic at bytes 0-3, version 1 at byte 4 and type at byte 5. The frame id
        // sits at 6-9, and index, count and payload size are 16-bit values at 10, 12 and 14, so
        // buf needs at least 16 bytes.
        put32(buf, 0, P2PTransport.MAGIC)
        buf[4] = 1
        buf[5] = type.toByte()
        put32(buf, 6, frameId)
        put16(buf, 10, index)
        put16(buf, 12, count)
        put16(buf, 14, payloadSize)
    }

    private fun put16(b: ByteArray, i: Int, v: Int) {
        b[i] = (v ushr 8).toByte()
        b[i + 1] = v.toByte()
    }

    private fun put32(b: ByteArray, i: Int, v: Long) {
        // Only the low 32 bits of v are written, most significant byte first.
        for (k in 0 until 4) b[i + k] = (v ushr (8 * (3 - k))).toByte()
    }
}
