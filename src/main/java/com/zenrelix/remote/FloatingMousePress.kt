/*
 * Holds the shared pressed flag true for as long as each press lasts.
 */
package com.zenrelix.remote

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class FloatingMousePress(
    private val pressed: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: PressGestureScope, _pos: Offset) {
        pressed.value = true
        try {
            scope.tryAwaitRelease()
        } finally {
            pressed.value = false
        }
    }
}
