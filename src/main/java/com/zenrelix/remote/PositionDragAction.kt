/*
 * Drag callback that consumes each pointer change and shifts the normalized x and y positions by
 * the drag offset.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

class PositionDragAction(
    private val w: Float,
    private val h: Float,
    private val x: MutableState<Float>,
    private val y: MutableState<Float>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        // Each step adds the offset as a fraction of the size, kept in 0..1; a size floor of 1
        // avoids division by zero, e.g. w=500 and offset.x=50 adds 0.1.
        x.value = (x.value + offset.x / w.coerceAtLeast(1f)).coerceIn(0f, 1f)
        y.value = (y.value + offset.y / h.coerceAtLeast(1f)).coerceIn(0f, 1f)
    }
}
