/*
 * Text-field callback that stores each edit of the typed deletion confirmation in shared state.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

private class DeletionConfirmationChange(private val deletionConfirmation: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        deletionConfirmation.value = text
    }
}
