/*
 * Click action that only calls cycleMonitor on the given session.
 */
package com.zenrelix.remote

internal class CycleMonitorAction(
    private val session: RemoteSession,
) : () -> Unit {
    override fun invoke() = session.cycleMonitor()
}
