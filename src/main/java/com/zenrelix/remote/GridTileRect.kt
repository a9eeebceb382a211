/*
 * A tile's grid index with its pixel position and size.
 */
package com.zenrelix.remote

data class GridTileRect(val index: Int, val x: Int, val y: Int, val w: Int, val h: Int)
