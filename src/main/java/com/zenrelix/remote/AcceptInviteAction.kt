package com.zenrelix.remote

import androidx.compose.runtime.MutableState

/**
 * Submits the invitation text held in state at click time.
 */
internal class AcceptInviteAction(
    private val account: NetbarAccount,
    private val invitation: MutableState<String>,
) : () -> Unit {
    // The first parameter keeps its default value; only the invitation code is passed
    override fun invoke() = account.acceptInvite(code = invitationValue(invitation))
}
