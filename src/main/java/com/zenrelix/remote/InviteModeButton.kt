/*
 * Text button that creates an invite through CreateInviteAction. It is disabled while the account
 * is busy, or while the session's own mode is anything other than "control", whatever the shared
 * mode state holds.
 */
package com.zenrelix.remote

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InviteModeButton(private val account: NetbarAccount, private val session: RemoteSession, private val mode: MutableState<String>, private val selected: MutableState<Set<Long>>) {
    @Composable
    fun Content() {
        TextButton(onClick = CreateInviteAction(account, session, mode, selected), enabled = !account.busy && session.mode == "control", content = { Text("创建邀请") })
    }
}
