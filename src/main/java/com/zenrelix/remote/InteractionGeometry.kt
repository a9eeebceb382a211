/*
 * Converts touch positions on a canvas rectangle into normalized content coordinates and computes
 * pan values for pinch and drag. At zoom z the visible window starts at pan and spans 1/z of the
 * content, so a pixel offset is divided by rect size times zoom. anchoredPan and translatedPan
 * clamp through clampPan and return the earlier pan on invalid input.
 */
package com.zenrelix.remote

import kotlin.math.max

internal object InteractionGeometry {
    // An invalid zoom falls back to 1. At zoom 1 or below the pan is fixed so the content stays centred;
    // above 1 it is limited to the range that keeps the view inside the canvas.
    fun clampPan(value: Float, renderZoom: Float): Float {
        val zoom = renderZoom.takeIf { it.isFinite() && it > 0f } ?: 1f
        if (zoom <= 1f) return (1f - 1f / zoom) / 2f
        return (value
            .takeIf { it.isFinite() }
            ?: 0f)
            .coerceIn(0f, 1f - 1f / zoom)
    }

    /**
     * Example: rect x 0, width 100, zoom 2, pan.x 0.25, px 50 gives 0.25 + 50/200 = 0.5. A touch
     * outside rect yields null.
     */
    fun point(
        rect: CanvasRect,
        px: Float,
        py: Float,
        zoom: Float,
        pan: CanvasPan,
    ): NormalizedPoint? {
        if (!rect.contains(px, py) || !zoom.isFinite() || zoom <= 0f ||
            !pan.x.isFinite() || !pan.y.isFinite()
        ) return null
        val x = pan.x + (px - rect.x) / (rect.width * zoom)
        val y = pan.y + (py - rect.y) / (rect.height * zoom)
        if (!x.isFinite() || !y.isFinite() || x !in 0f..1f || y !in 0f..1f) {
            // Non-finite or out-of-range results are rejected rather than clamped to an edge.
            return null
        }
        return NormalizedPoint(x, y)
    }

    /**
     * Keeps the content point under the old touch under the new touch after the zoom changes.
     * Example: width 100, zoom 1 to 2, pan 0, touch at 50 gives anchor 0.5 and new pan 0.5 −
     * 50/200 = 0.25.
     */
    fun anchoredPan(
        rect: CanvasRect,
        oldZoom: Float,
        newZoom: Float,
        pan: CanvasPan,
        oldX: Float,
        oldY: Float,
        newX: Float,
        newY: Float,
    ): CanvasPan {
        if (!rect.valid || !oldZoom.isFinite() || !newZoom.isFinite() ||
            oldZoom <= 0f || newZoom <= 0f ||
            !oldX.isFinite() || !oldY.isFinite() || !newX.isFinite() || !newY.isFinite()
        ) return pan
        val anchorU = pan.x + (oldX - rect.x) / (rect.width * oldZoom)
        val anchorV = pan.y + (oldY - rect.y) / (rect.height * oldZoom)
        return CanvasPan(
            x = clampPan(anchorU - (newX - rect.x) / (rect.width * newZoom), newZoom),
            y = clampPan(anchorV - (newY - rect.y) / (rect.height * newZoom), newZoom),
        )
    }

    /**
     * The subtraction makes dragging right move the view left. Example: width 100, zoom 2, dx 20
     * lowers pan.x by 0.1.
     */
    fun translatedPan(
        rect: CanvasRect,
        zoom: Float,
        start: CanvasPan,
        dx: Float,
        dy: Float,
    ): CanvasPan {
        if (!rect.valid || !zoom.isFinite() || zoom <= 0f || !dx.isFinite() || !dy.isFinite()) {
            return start
        }
        return CanvasPan(
            x = clampPan(start.x - dx / (rect.width * zoom), zoom),
            y = clampPan(start.y - dy / (rect.height * zoom), zoom),
        )
    }

    /**
     * Zoom is remoteWidth × density over rect width, divided by baseZoom, never below original and
     * kept in 1..4. Example: 1000 × 2 / 500 = 4, and baseZoom 2 gives 2.
     */
    fun typingZoom(
        remoteWidth: Int,
        rectWidth: Float,
        density: Float,
        baseZoom: Float,
        original: Float,
    ): Float {
        if (remoteWidth <= 0 || rectWidth <= 0f || density <= 0f || baseZoom <= 0f) return original
        val screenPx = remoteWidth * density
        val absolute = (screenPx / rectWidth).coerceIn(1f, 4f)
        val requested = max(original, absolute / baseZoom)
        return requested.coerceIn(1f, 4f)
    }

    /**
     * nx and ny are fractions of the space left beside the box, defaulting to centred and top.
     * Example: bounds x 10, width 300, box 100, nx 0.5 gives 110.
     */
    fun toolbarPosition(
        bounds: CanvasRect,
        width: Float,
        height: Float,
        nx: Float,
        ny: Float,
    ): NormalizedPoint {
        if (!bounds.valid) return NormalizedPoint(0f, 0f)
        val availableX = (bounds.width - (width.takeIf { it.isFinite() && it > 0f }
            ?: 0f)).coerceAtLeast(0f)
        val availableY = (bounds.height - (height.takeIf { it.isFinite() && it > 0f }
            ?: 0f)).coerceAtLeast(0f)
        return NormalizedPoint(
            x = bounds.x + availableX * (nx.takeIf { it.isFinite() } ?: 0.5f).coerceIn(0f, 1f),
            y = bounds.y + availableY * (ny.takeIf { it.isFinite() } ?: 0f).coerceIn(0f, 1f),
        )
    }
}
