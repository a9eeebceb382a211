package com.zenrelix.remote

import android.graphics.Bitmap

/** A bitmap tile placed at (x, y) with size w × h. */
data class ScreenTile(val bmp: Bitmap, val x: Int, val y: Int, val w: Int, val h: Int)
