/*
 * Wraps InviteLayout in BoxWithConstraints so the layout can read the available maxWidth and
 * choose a stacked or side-by-side form.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InviteCard(private val account: NetbarAccount, private val state: MutableState<String>) {
    @Composable
    fun ColumnScope.Content() {
        BoxWithConstraints { with(InviteLayout(account, state)) { Content() } }
    }
}
