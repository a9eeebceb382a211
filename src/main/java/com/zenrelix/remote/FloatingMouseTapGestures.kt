/*
 * Sets up Compose tap detection for one on-screen mouse button: presses drive the shared pressed
 * flag, single taps send one click and double taps send two.
 */
package com.zenrelix.remote

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FloatingMouseTapGestures(
    private val session: RemoteSession,
    private val button: String,
    private val pressed: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Built once, before detection starts, and reused for every press.
        val press = FloatingMousePress(pressed)
        scope.detectTapGestures(
            onPress = { offset -> press(this, offset) },
            onTap = FloatingMouseTap(session, button),
            onDoubleTap = FloatingMouseDoubleTap(session, button),
        )
    }
}
