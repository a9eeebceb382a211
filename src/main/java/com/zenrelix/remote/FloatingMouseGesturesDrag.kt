package com.zenrelix.remote

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * After a long press, drags move the anchor within the given bounds; the
 * position is persisted when the drag ends.
 */
internal class FloatingMouseGesturesDrag(
    private val prefs: SharedPreferences,
    private val kind: String,
    private val anchorX: MutableState<Float>,
    private val anchorY: MutableState<Float>,
    private val maxX: Float,
    private val maxY: Float,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Clamping with coerceIn throws if maxX or maxY is negative. Only onDragEnd
        // persists, so a cancelled drag moves the anchor on screen but leaves the stored position
        // unchanged.
        scope.detectDragGesturesAfterLongPress(
            onDrag = { change, drag ->
                change.consume()
                anchorX.value = (anchorX.value + drag.x).coerceIn(0f, maxX)
                anchorY.value = (anchorY.value + drag.y).coerceIn(0f, maxY)
            },
            onDragEnd = {
                prefs.persistPosition(kind, anchorX, anchorY)
            },
        )
    }
}
