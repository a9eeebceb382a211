/*
 * Reads the chosen successor id and the tenant-deletion flag when clicked, not when built, and
 * passes both to deleteAccount.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

private class ConfirmDeleteAction(private val account: NetbarAccount, private val successor: MutableState<Long>, private val deleteTenant: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        account.deleteAccount(successor.value, deleteTenant.value)
    }
}
