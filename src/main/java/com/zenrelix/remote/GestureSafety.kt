/*
 * Records the state of one gesture: the largest pointer count seen, whether it was cancelled, and
 * whether taps are suppressed. Single-pointer use and taps need a valid start, no cancel and one
 * pointer throughout. A secondary tap needs exactly two pointers in touchpad mode, with finite
 * movement under 24.
 */
package com.zenrelix.remote

class GestureSafety(private val validStart: Boolean = true) {
    private var cancelled = false
    private var tapSuppressed = false
    var maximumPointers = 1
        private set

    fun observe(count: Int) {
        maximumPointers = maxOf(maximumPointers, count)
    }

    fun cancel() {
        cancelled = true
    }

    fun pinch() = suppressTap()

    fun suppressTap() {
        tapSuppressed = true
    }

    val mayUseSinglePointer get() = validStart && !cancelled && maximumPointers == 1
    val mayTap get() = mayUseSinglePointer && !tapSuppressed
    fun maySecondaryTap(mode: PointerMode, movement: Float) =
        !cancelled && !tapSuppressed && maximumPointers == 2 && mode == PointerMode.Touchpad &&
            movement.isFinite() && movement < 24f
}
