/*
 * Click handler that passes the code read from the shared state to acceptInvite.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class AcceptInviteClick(private val account: NetbarAccount, private val state: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        account.acceptInvite(code = invitationOf(state))
    }
}
