/*
 * Sends an invite for the session's peer with the current mode and the selected user ids, turned
 * from a set into a list.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class CreateInviteAction(private val account: NetbarAccount, private val session: RemoteSession, private val mode: MutableState<String>, private val selected: MutableState<Set<Long>>) : () -> Unit {
    override fun invoke() {
        account.createInvite(session.peerId, mode.value, selected.value.toList())
    }
}
