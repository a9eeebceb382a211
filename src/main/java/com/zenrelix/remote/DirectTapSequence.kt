/*
 * Pairs consecutive taps: a second tap within 500 ms and within slop distance of the first reuses
 * the first tap's remote point.
 */
package com.zenrelix.remote

import kotlin.math.hypot

internal class DirectTapSequence(private val slop: Float) {
    private data class Tap(val time: Long, val x: Float, val y: Float, val remote: NormalizedPoint)

    private var previous: Tap? = null

    fun tap(time: Long, x: Float, y: Float, remote: NormalizedPoint): NormalizedPoint {
        val prior = previous
        if (prior != null && time - prior.time in 0..500 && hypot(x - prior.x, y - prior.y) <= slop) {
            // Clearing after a match makes a third tap start a new pair.
            previous = null
            return prior.remote
        }
        previous = Tap(time, x, y, remote)
        return remote
    }

    fun cancel() { previous = null }
}
