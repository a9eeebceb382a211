/*
 * Lays out the invite-code input and join button, switching on available width. Edits go through
 * InviteCodeChanged and setInvitation, and both controls read the code back through invitationOf
 * on recomposition. Under 300dp they stack full-width in a Column; otherwise a Row gives the input
 * all spare width.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class InviteLayout(private val account: NetbarAccount, private val state: MutableState<String>) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Narrow screens stack the input above the button.
        if (maxWidth < 300.dp)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // remember keeps one InviteCodeChanged across recompositions rather than
                // allocating a new callback each time.
                NBInput(
                    value = invitationOf(state),
                    onValueChange = remember { InviteCodeChanged(state) },
                    placeholder = "6 位邀请码",
                    modifier = Modifier.fillMaxWidth()
                )
                // Rebuilt each recomposition; it reads the code only when tapped.
                val join = AcceptInviteClick(account, state)
                // Enabled only when the code has exactly six characters and the account is neither
                // connecting nor busy; "12345" stays disabled.
                NBGhost(
                    "加入",
                    Modifier.fillMaxWidth(),
                    !invitationOf(state).let { it.length != 6 || account.connecting || account.busy },
                    onTap = join
                )
            }
        else
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                NBInput(
                    value = invitationOf(state),
                    onValueChange = remember { InviteCodeChanged(state) },
                    placeholder = "6 位邀请码",
                    modifier = Modifier.weight(1f)
                )
                val join = AcceptInviteClick(account, state)
                // Same enable rule as the stacked layout.
                NBGhost(
                    "加入",
                    enabled = !invitationOf(state).let { it.length != 6 || account.connecting || account.busy },
                    onTap = join
                )
            }
    }
}
