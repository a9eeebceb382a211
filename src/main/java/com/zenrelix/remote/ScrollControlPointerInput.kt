/*
 * Runs an endless gesture loop on a pointer-input scope, handing every gesture to a
 * ScrollControlGesture. That handler shares the session, the position, pressed and thumb states,
 * and the preferences.
 */
package com.zenrelix.remote

import android.content.SharedPreferences
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

/**
 * Pointer-input block that hands the same shared states to a new ScrollControlGesture for every
 * gesture.
 */
class ScrollControlPointerInput(
    private val session: RemoteSession,
    private val pressed: MutableState<Boolean>,
    private val w: Float,
    private val h: Float,
    private val density: Density,
    private val x: MutableState<Float>,
    private val y: MutableState<Float>,
    private val thumb: MutableFloatState,
    private val prefs: SharedPreferences,
    private val kind: String
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // One handler is built for each call of this block and is reused for every gesture,
        // because its per-gesture values are locals inside its invoke.
        val body = ScrollControlGesture(
            session,
            pressed,
            w,
            h,
            density,
            x,
            y,
            thumb,
            prefs,
            kind
        )
        // with(body) makes the handler the receiver, so its AwaitPointerEventScope extension
        // invoke runs once per gesture.
        scope.awaitEachGesture { with(body) { invoke() } }
    }
}
