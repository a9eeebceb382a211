/*
 * Function object that calls cycleMonitor on its held RemoteSession each time it is invoked.
 */
package com.zenrelix.remote

private class CycleMonitorClick(private val session: RemoteSession) : () -> Unit {
    override fun invoke() {
        session.cycleMonitor()
    }
}
