/*
 * Tracks one touch as a small state machine in which hold() and move() advance the phase and
 * release() maps the final phase to a click, a drag end or nothing.
 */
package com.zenrelix.remote

import kotlin.math.hypot

internal class DirectTouchGesture(private val slop: Float) {
    enum class Phase { Pending, Held, Panning, Dragging, Suppressed }
    enum class Release { LeftClick, RightClick, EndDrag, None }

    var phase = Phase.Pending
        private set

    fun move(dx: Float, dy: Float) {
        // Non-finite movement suppresses the gesture, so its release yields None.
        if (!dx.isFinite() || !dy.isFinite()) { suppress(); return }
        // Movement within the slop, floored at 1, is ignored; with slop 8 an offset of 3,4 has
        // length 5 and changes nothing.
        if (hypot(dx, dy) <= slop.coerceAtLeast(1f)) return
        phase = when (phase) {
            Phase.Pending -> Phase.Panning
            Phase.Held -> Phase.Dragging
            else -> phase
        }
    }

    fun hold(): Boolean {
        if (phase != Phase.Pending) return false
        phase = Phase.Held
        return true
    }

    fun suppress() { phase = Phase.Suppressed }

    fun release(): Release = when (phase) {
        Phase.Pending -> Release.LeftClick
        Phase.Held -> Release.RightClick
        Phase.Dragging -> Release.EndDrag
        else -> Release.None
    }
}
