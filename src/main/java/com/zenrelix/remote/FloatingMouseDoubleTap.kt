/*
 * Replays a double tap as two press-and-release clicks of the button on the session, ignoring the
 * tap position.
 */
package com.zenrelix.remote

import androidx.compose.ui.geometry.Offset

internal class FloatingMouseDoubleTap(
    private val session: RemoteSession,
    private val button: String,
) : (Offset) -> Unit {
    override fun invoke(_pos: Offset) {
        repeat(2) {
            session.sendMouseBtn(button, true)
            session.sendMouseBtn(button, false)
        }
    }
}
