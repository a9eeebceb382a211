/*
 * Scans H.264 Annex B bytes for start codes. hasIdr reports any IDR slice. findSeq and findEcho
 * look for a user-data-unregistered SEI message tagged with a fixed 16-byte identifier and return
 * the 8-byte big-endian value after it, or -1. findUuid walks the start codes, unescape strips
 * emulation-prevention bytes from each SEI unit, and parseSei walks its messages.
 */
package com.zenrelix.remote

import java.io.ByteArrayOutputStream

object H264Nal {
  private val SEQ_UUID = "HeLinkFrameSeq1".toByteArray(Charsets.US_ASCII) + byteArrayOf(0)
  private val ECHO_UUID = "ZenreLixEchoTs1".toByteArray(Charsets.US_ASCII) + byteArrayOf(0)
  /**
   * Only three-byte start codes are matched; a four-byte code is found through its last three
   * bytes.
   */
  fun hasIdr(b: ByteArray, off: Int, len: Int) = (off until off + len - 3).any {
    b[it]==0.toByte() && b[it+1]==0.toByte() && b[it+2]==1.toByte() && (b[it+3].toInt() and 0x1f)==5 }

  fun findSeq(b: ByteArray, off: Int, len: Int) = findUuid(b, off, len, SEQ_UUID)
  fun findEcho(b: ByteArray, off: Int, len: Int) = findUuid(b, off, len, ECHO_UUID)
  private fun findUuid(b: ByteArray, off: Int, len: Int, uuid: ByteArray): Long {
    if (off < 0 || len < 0 || off > b.size - len) return -1L
    val end = off + len
    var i = off
    while (i < end - 3) {
      if (b[i]==0.toByte() && b[i+1]==0.toByte() && b[i+2]==1.toByte()) {
        // The SEI must come before the first slice. An IDR (5) or non-IDR (1) slice ends the
        // search with -1.
        val t = b[i+3].toInt() and 0x1f
        if (t == 6) {
          val value = parseSei(unescape(b, i + 4, end), uuid)
          if (value >= 0L) return value
        } else if (t == 5 || t == 1) return -1L
      }
      i++
    }
    return -1L
  }

  private fun unescape(b: ByteArray, from: Int, end: Int): ByteArray {
    val out = ByteArrayOutputStream(64)
    var i = from
    var zeros = 0
    // Output is capped at 4096 bytes, so a longer SEI unit is truncated.
    while (i < end && out.size() < 4096) {
      val v = b[i].toInt() and 0xff
      // 00 00 followed by 00..02 ends the NAL unit
      if (zeros >= 2 && v <= 2) break
      // 00 00 03 is an emulation prevention byte
      if (zeros >= 2 && v == 3) { i++; zeros = 0; continue }
      out.write(v); zeros = if (v == 0) zeros + 1 else 0; i++
    }
    return out.toByteArray()
  }

  private fun parseSei(r: ByteArray, uuid: ByteArray): Long {
    var p = 0
    while (p < r.size) {
      // 0x80 followed only by zero bytes is the RBSP trailing bits
      if ((r[p].toInt() and 0xff) == 0x80 && (p+1 until r.size).all{ r[it].toInt()==0 }) return -1L
      // Each 0xFF byte adds 255 and the first smaller byte ends the value, so FF 05 means 260.
      var type = 0; while (p < r.size && (r[p].toInt() and 0xff) == 255) { type += 255; p++ }
      if (p >= r.size) return -1L; type += r[p++].toInt() and 255
      var size = 0; while (p < r.size && (r[p].toInt() and 0xff) == 255) { size += 255; p++ }
      if (p >= r.size) return -1L; size += r[p++].toInt() and 255
      if (p + size > r.size) return -1L
      // 16 identifier bytes plus 8 value bytes need size >= 24.
      if (type == 5 && size >= 24 && (0..15).all { r[p+it] == uuid[it] }) {
        val value = (0..7).fold(0L) { acc, i -> (acc shl 8) or (r[p + 16 + i].toLong() and 0xff) }
        return if (value >= 0L) value else -1L
      }
      p += size
    }
    return -1L
  }
}
