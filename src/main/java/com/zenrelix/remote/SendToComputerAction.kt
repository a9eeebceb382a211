/*
 * Forwards a phone file and target session to an optional callback. When the callback is null,
 * taps do nothing.
 */
package com.zenrelix.remote

internal class SendToComputerAction(
    private val sendToComputer: ((PhoneFile, RemoteSession) -> Unit)?,
    private val file: PhoneFile,
    private val target: RemoteSession,
) : () -> Unit {
    override fun invoke() {
        sendToComputer?.invoke(file, target)
    }
}
