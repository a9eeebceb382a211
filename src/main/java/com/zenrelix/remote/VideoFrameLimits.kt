/*
 * Accepts frame sizes with each side from 1 to 16,384 and at most 67,108,864 total pixels.
 */
package com.zenrelix.remote

/** Pure frame-geometry guard. */
object VideoFrameLimits {
    private const val MAX_DIMENSION = 16_384
    private const val MAX_PIXELS = 67_108_864L

    fun validDimensions(w: Int, h: Int): Boolean =
        w in 1..MAX_DIMENSION && h in 1..MAX_DIMENSION &&
            w.toLong() * h <= MAX_PIXELS
}
