/*
 * Flips remote control on the session: releases it if held, otherwise requests it.
 */
package com.zenrelix.remote

private class ControlToggle(
    private val session: RemoteSession
) : () -> Unit {
    override fun invoke() {
        if (session.hasControl) session.releaseControl() else session.requestControl()
    }
}
