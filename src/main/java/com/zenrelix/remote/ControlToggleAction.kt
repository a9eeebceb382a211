/*
 * Click action that releases control when the session already holds it, and otherwise requests it.
 */
package com.zenrelix.remote

private class ControlToggleAction(
    private val session: RemoteSession,
) : () -> Unit {
    override fun invoke() {
        if (session.hasControl) session.releaseControl() else session.requestControl()
    }
}
