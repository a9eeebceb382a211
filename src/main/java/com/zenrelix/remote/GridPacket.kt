/*
 * Parsed grid packet: frame and tile sizes, header fields, flags and its tile records.
 */
package com.zenrelix.remote

data class GridPacket(
  val width: Int,
  val height: Int,
  val tileWidth: Int,
  val tileHeight: Int,
  val columns: Int,
  val rows: Int,
  val flags: Int,
  val sequence: Int,
  val echoMs: Long,
  val records: List<GridRecord>,
) {
  val keepalive get() = (flags and 2) != 0
}
