/*
 * Decodes a three-byte cursor message: a flag byte whose low bit means hidden, then a
 * little-endian 16-bit id.
 */
package com.zenrelix.remote

internal object CursorWire {
    fun parse(b: ByteArray, off: Int, len: Int): Pair<Int, Boolean>? {
        if (off < 0 || len != 3 || off > b.size - len) return null
        val id = (b[off + 1].toInt() and 0xff) or ((b[off + 2].toInt() and 0xff) shl 8)
        val hidden = b[off].toInt() and 1 != 0
        // A visible cursor with id 0 is rejected.
        if (!hidden && id == 0) return null
        return id to hidden
    }
}
