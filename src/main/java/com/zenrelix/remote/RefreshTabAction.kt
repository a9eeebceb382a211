/*
 * Switches the shared tab state to 1, then asks the account to refresh.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class RefreshTabAction(
    private val account: NetbarAccount,
    private val tab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
    setTab(tab, 1)
    account.refresh()
}
}
