/*
 * Drag handler for a toolbar that stores its position as fractions from 0 to 1 of the free space
 * inside the safe rectangle. Landscape and portrait keep separate X and Y states, so each
 * orientation remembers its own spot.
 */
package com.zenrelix.remote

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

/**
 * Each step reads the current pixel position from toolbarPosition, adds the drag delta, then
 * divides by the free span, floored at 1 so a full-size bar never divides by zero. Example: x 0,
 * width 1000, barW 200, layout.x 400, drag 40 gives 440/800 = 0.55.
 */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.toolbarDragGestures(
    safeTools: CanvasRect,
    landscape: Boolean,
    barW: MutableIntState,
    barH: MutableIntState,
    landscapeX: MutableFloatState,
    portraitX: MutableFloatState,
    landscapeY: MutableFloatState,
    portraitY: MutableFloatState
) = detectDragGestures(onDrag = { change, amount ->
    change.consume()
    val layout = toolbarPosition(
        safeTools, landscape, barW, barH, landscapeX, portraitX, landscapeY, portraitY
    )
    (if (landscape) landscapeX else portraitX).floatValue = ((layout.x + amount.x - safeTools.x) / (safeTools.width - barW.intValue).coerceAtLeast(1f)).coerceIn(0f, 1f)
    (if (landscape) landscapeY else portraitY).floatValue = ((layout.y + amount.y - safeTools.y) / (safeTools.height - barH.intValue).coerceAtLeast(1f)).coerceIn(0f, 1f)
})
