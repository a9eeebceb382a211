/*
 * Click action that sets the session's display mode to DisplayMode.Fit on each click.
 */
package com.zenrelix.remote

private class FitDisplayAction(
    private val session: RemoteSession,
) : () -> Unit {
    override fun invoke() = session.changeDisplayMode(DisplayMode.Fit)
}
