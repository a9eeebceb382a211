package com.zenrelix.remote

import kotlin.math.abs

class TwoFingerGesture(private val initialSpan: Float, private val slop: Float) {
    enum class Intent { Pending, Scroll, Pinch }

    var intent = Intent.Pending
        private set

    /**
     * Feed the latest two-finger state. span: finger separation; (dx,dy):
     * movement of the pair's midpoint since touch-down; elapsedMs: time
     * since touch-down. Non-finite input leaves the intent unchanged.
     *  - the pinch slop scales with the starting span (at least 4% of it,
     *    and never below the touch slop or 1px);
     *  - scroll is only decided while still pending and after 100ms;
     *  - scroll must move at least the touch slop and at least 1.5x the
     *    span drift.
     * Pinch, once reached, stays; a scroll can still turn into a pinch.
     */
    fun update(span: Float, dx: Float, dy: Float, elapsedMs: Long): Intent {
        if (!span.isFinite() || !dx.isFinite() || !dy.isFinite()) return intent
        // Example: initialSpan 500 and slop 8 give max(8, 20) = 20px.
        val pinchSlop = maxOf(slop.coerceAtLeast(1f), initialSpan * 0.04f)
        // Checked before scroll on every update, so Scroll can still become Pinch.
        if (abs(span - initialSpan) >= pinchSlop) intent = Intent.Pinch
        else if (intent == Intent.Pending && elapsedMs >= 100L) {
            val dist = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            // Example: a span drift of 10 needs at least 15px of midpoint travel.
            if (dist >= slop && dist >= abs(span - initialSpan) * 1.5f) intent = Intent.Scroll
        }
        return intent
    }
}
