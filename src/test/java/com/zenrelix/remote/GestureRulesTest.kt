package com.zenrelix.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the touchpad and direct-touch gestures rest on. */
class GestureRulesTest {
    private val eps = 1e-4f

    @Test fun gestureSafety() {
        val tap = GestureSafety()
        tap.observe(1)
        assertTrue(tap.mayTap)
        // A start off the canvas allows no single-pointer action.
        assertFalse(GestureSafety(validStart = false).mayUseSinglePointer)
        // A second finger ends single-pointer use; a pinch or scroll ends the tap.
        val two = GestureSafety()
        two.observe(2)
        assertFalse(two.mayUseSinglePointer)
        assertTrue(two.maySecondaryTap(PointerMode.Touchpad, 10f))
        assertFalse(two.maySecondaryTap(PointerMode.Direct, 10f))
        assertFalse(two.maySecondaryTap(PointerMode.Touchpad, 30f))
        two.pinch()
        assertFalse(two.maySecondaryTap(PointerMode.Touchpad, 10f))
        val moved = GestureSafety()
        moved.suppressTap()
        assertTrue(moved.mayUseSinglePointer)
        assertFalse(moved.mayTap)
        // Three fingers are neither a tap nor a secondary tap.
        val three = GestureSafety()
        three.observe(3)
        assertFalse(three.maySecondaryTap(PointerMode.Touchpad, 0f))
        val cancelled = GestureSafety()
        cancelled.cancel()
        assertFalse(cancelled.mayTap)
    }

    @Test fun twoFingerGesture() {
        // Span 500, slop 8: the pinch slop is max(8, 4% of 500) = 20 px.
        val g = TwoFingerGesture(500f, 8f)
        assertEquals(TwoFingerGesture.Intent.Pending, g.update(510f, 0f, 0f, 50))
        // Scroll is decided only after 100 ms.
        assertEquals(TwoFingerGesture.Intent.Pending, g.update(500f, 30f, 0f, 50))
        assertEquals(TwoFingerGesture.Intent.Scroll, g.update(500f, 30f, 0f, 120))
        // A scroll can still turn into a pinch, and a pinch stays.
        assertEquals(TwoFingerGesture.Intent.Pinch, g.update(525f, 30f, 0f, 150))
        assertEquals(TwoFingerGesture.Intent.Pinch, g.update(500f, 0f, 0f, 200))
        // Midpoint travel must be 1.5x the span drift to count as a scroll.
        val drift = TwoFingerGesture(500f, 8f)
        assertEquals(TwoFingerGesture.Intent.Pending, drift.update(515f, 20f, 0f, 150))
        assertEquals(TwoFingerGesture.Intent.Pending, drift.update(Float.NaN, 50f, 0f, 150))
    }

    @Test fun interactionGeometry() {
        val rect = CanvasRect(0f, 0f, 100f, 100f)
        // At zoom 1 or below the pan centres the content; above it is clamped to the canvas.
        assertEquals(-0.5f, InteractionGeometry.clampPan(0.3f, 0.5f), eps)
        assertEquals(0.5f, InteractionGeometry.clampPan(0.9f, 2f), eps)
        assertEquals(0f, InteractionGeometry.clampPan(Float.NaN, 2f), eps)
        // A touch maps to content fractions through zoom and pan; outside the rect it maps nowhere.
        assertEquals(NormalizedPoint(0.5f, 0.5f), InteractionGeometry.point(rect, 50f, 50f, 2f, CanvasPan(0.25f, 0.25f)))
        assertNull(InteractionGeometry.point(rect, 150f, 50f, 1f, CanvasPan(0f, 0f)))
        // A pinch keeps the content point under the fingers: the centre stays at 0.5 when zooming 1 -> 2.
        val pinched = InteractionGeometry.anchoredPan(rect, 1f, 2f, CanvasPan(0f, 0f), 50f, 50f, 50f, 50f)
        assertEquals(0.25f, pinched.x, eps)
        assertEquals(0.25f, pinched.y, eps)
        // Content follows the finger: dragging 20 px right at zoom 2 lowers pan by 0.1.
        assertEquals(0.15f, InteractionGeometry.translatedPan(rect, 2f, CanvasPan(0.25f, 0.25f), 20f, 0f).x, eps)
        // Typing zoom: 1000 remote px at density 2 over 500 px gives 4, never below the current zoom.
        assertEquals(4f, InteractionGeometry.typingZoom(1000, 500f, 2f, 1f, 1f), eps)
        assertEquals(2f, InteractionGeometry.typingZoom(100, 500f, 2f, 1f, 2f), eps)
        // The toolbar anchor is a fraction of the free span; a missing x centres it.
        val bounds = CanvasRect(10f, 20f, 1000f, 500f)
        assertEquals(NormalizedPoint(410f, 420f), InteractionGeometry.toolbarPosition(bounds, 200f, 100f, 0.5f, 1f))
        assertEquals(410f, InteractionGeometry.toolbarPosition(bounds, 200f, 100f, Float.NaN, 0f).x, eps)
        assertEquals(1010f, InteractionGeometry.toolbarPosition(bounds, 0f, 0f, 2f, 0f).x, eps)
    }

    @Test fun directTapSequence() {
        val taps = DirectTapSequence(24f)
        val first = NormalizedPoint(0.2f, 0.2f)
        val second = NormalizedPoint(0.21f, 0.2f)
        assertSame(first, taps.tap(1000, 10f, 10f, first))
        // A second tap close in time and place lands on the first point, so a double click hits one spot.
        assertSame(first, taps.tap(1300, 20f, 10f, second))
        // A third tap starts a new pair.
        assertSame(second, taps.tap(1400, 20f, 10f, second))
        // Too late, too far, a backwards clock, or a cancel: no pairing.
        assertSame(first, taps.tap(2000, 20f, 10f, first))
        assertSame(second, taps.tap(2100, 60f, 10f, second))
        assertSame(first, taps.tap(2000, 60f, 10f, first))
        taps.cancel()
        assertSame(second, taps.tap(2050, 60f, 10f, second))
    }
}
