/*
 * Click action that toggles the session's mute state through toggleMute.
 */
package com.zenrelix.remote

internal class MuteButtonAction(
    private val session: RemoteSession,
) : () -> Unit {
    override fun invoke() = session.toggleMute()
}
