/*
 * Switches the pointer mode: Touchpad becomes Direct, and any other current mode becomes Touchpad.
 */
package com.zenrelix.remote

private class PointerModeToggleAction(
    private val session: RemoteSession,
) : () -> Unit {
    override fun invoke() {
        session.changePointerMode(
            if (session.pointerMode == PointerMode.Touchpad) PointerMode.Direct else PointerMode.Touchpad,
        )
    }
}
