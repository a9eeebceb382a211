package com.zenrelix.remote

internal class FocusOrOpenWindows(
    private val session: RemoteSession,
    private val onOpenWindows: () -> Unit
) : () -> Unit {
    /**
     * Leaves the focused display if there is one, otherwise opens the
     * window list.
     */
    override fun invoke() {
        // A focusId of zero counts as no focus, so the list opens.
        if (session.focusId != 0L) session.exitFocus() else onOpenWindows()
    }
}
