/*
 * Menu click action that, like MuteButtonAction, only calls session.toggleMute.
 */
package com.zenrelix.remote

private class MuteMenuAction(
    private val session: RemoteSession,
) : () -> Unit {
    override fun invoke() = session.toggleMute()
}
