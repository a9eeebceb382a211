/*
 * Opens the delete dialog from a clean state: the successor goes back to 0, tenant deletion is
 * turned off and the confirmation text is emptied. Then the account is asked to load the deletion
 * preview.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class OpenDeleteDialogAction(private val account: NetbarAccount, private val successor: MutableState<Long>, private val deleteTenant: MutableState<Boolean>, private val deletionConfirmation: MutableState<String>, private val deleteOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        successor.value = 0L
        deleteTenant.value = false
        deletionConfirmation.value = ""
        deleteOpen.value = true
        account.loadDeletionPreview()
    }
}
