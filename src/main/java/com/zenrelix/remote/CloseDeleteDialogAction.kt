/*
 * Click handler that closes the delete dialog by clearing its shared open flag.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

private class CloseDeleteDialogAction(private val deleteOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        deleteOpen.value = false
    }
}
