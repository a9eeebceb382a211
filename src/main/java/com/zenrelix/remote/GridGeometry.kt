/*
 * Frame and tile sizes, grid dimensions and every tile's rectangle.
 */
package com.zenrelix.remote

data class GridGeometry(
    val frameW: Int,
    val frameH: Int,
    val tileW: Int,
    val tileH: Int,
    val cols: Int,
    val rows: Int,
    val tiles: List<GridTileRect>,
)
