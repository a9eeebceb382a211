/*
 * Moves a toolbar by dragging and saves its position as fractions from 0 to 1 of the room left
 * inside the safe area. There is one X and Y pair for landscape and one for portrait.
 */
package com.zenrelix.remote

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

/**
 * On each drag step it takes the pixel layout from toolbarPosition, adds the drag amount and
 * divides by width or height minus the bar size, at least 1, then clamps the result. Example: y 0,
 * height 600, barH 100, layout.y 480, drag 50 gives 530/500, clamped to 1.
 */
private suspend fun androidx.compose.ui.input.pointer.PointerInputScope.toolbarDragGesturesOther(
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
