/*
 * Click action with two outcomes: it exits focus when the session has a focus, and otherwise opens
 * windows through onOpenWindows.
 */
package com.zenrelix.remote

private class FocusExitOrWindowsAction(
    private val session: RemoteSession,
    private val onOpenWindows: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A focusId of 0L goes to the onOpenWindows branch, and any other value exits focus.
        if (session.focusId != 0L) {
            session.exitFocus()
        } else {
            onOpenWindows()
        }
    }
}
