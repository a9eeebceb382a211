/*
 * One tile's entry: index, sequence, IDR flag and payload slice.
 */
package com.zenrelix.remote

data class GridRecord(val index: Int, val sequence: Int, val idr: Boolean, val offset: Int, val length: Int)
