/*
 * Checks and decodes a grid packet from a byte slice without copying payloads. The layout is a
 * 13-byte little-endian header, then the records, then an optional 8-byte echo timestamp at the
 * end. Each record's payload stays in the input and is referenced by offset and length. Any
 * malformed field, overrun or leftover byte makes parse return null.
 */
package com.zenrelix.remote

object GridPacketParser {
  fun parse(b: ByteArray, off: Int, len: Int, budget: Int): GridPacket? {
    if (off < 0 || len < 13 || off > b.size - len || b[off].u8() != 7) return null
    val w = u16(b, off + 1); val h = u16(b, off + 3); val tw = u16(b, off + 5); val th = u16(b, off + 7)
    if (!VideoFrameLimits.validDimensions(w, h) || tw !in 1..16384 || th !in 1..16384) return null
    // Tile counts round up: 1920x1080 with 256x256 tiles gives 8 columns and 5 rows, so 40 tiles.
    // The Long product avoids Int overflow.
    val cols = (w + tw - 1) / tw; val rows = (h + th - 1) / th; val total = cols * rows.toLong()
    if (total < 1L || total > minOf(256, budget.coerceAtLeast(1))) return null
    val flags = b[off + 9].u8(); var end = off + len; var echo = 0L
    // Flag 4: an 8-byte little-endian echo timestamp trails the packet
    if ((flags and 4) != 0) {
      if (len < 21) return null
      end -= 8
      echo = (7 downTo 0).fold(0L) { acc, i -> (acc shl 8) or (b[end + i].toLong() and 0xff) }
      if (echo < 0) return null
    }
    val seq = u16(b, off + 10); val count = b[off + 12].u8()
    // A keepalive packet must carry no records.
    if ((flags and 2) != 0 && count != 0) return null
    var p = off + 13; val records = ArrayList<GridRecord>(count); val seen = HashSet<Int>()
    // Each record header: index, sequence, flags, 4-byte little-endian payload size
    repeat(count) {
      if (end - p < 7) return null
      val idx = b[p].u8(); val rseq = b[p + 1].u8(); val idr = (b[p + 2].u8() and 1) != 0
      val size = (3 downTo 0).fold(0L) { acc, i -> (acc shl 8) or (b[p + 3 + i].toLong() and 0xff) }
      p += 7
      // Rejects indexes past the tile count, repeated indexes, and payloads that are empty or
      // would run past end, which excludes the echo bytes.
      if (idx >= total || !seen.add(idx) || size <= 0 || size > end - p) return null
      records.add(GridRecord(idx, rseq, idr, p, size.toInt())); p += size.toInt()
    }
    return if (p == end) GridPacket(w, h, tw, th, cols, rows, flags, seq, echo, records) else null
  }
  private fun Byte.u8() = toInt() and 0xff
  private fun u16(b: ByteArray, i: Int) = b[i].u8() or (b[i + 1].u8() shl 8)
}
