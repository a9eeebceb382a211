/*
 * Turns a single tap into one press followed by one release of the button on the session, ignoring
 * the position.
 */
package com.zenrelix.remote

import androidx.compose.ui.geometry.Offset

internal class FloatingMouseTap(
    private val session: RemoteSession,
    private val button: String,
) : (Offset) -> Unit {
    override fun invoke(_pos: Offset) {
        session.sendMouseBtn(button, true)
        session.sendMouseBtn(button, false)
    }
}
