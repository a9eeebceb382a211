/*
 * Click handler that switches the shared mode state to "control".
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class SetControlModeAction(private val mode: MutableState<String>) : () -> Unit {
    override fun invoke() {
        mode.value = "control"
    }
}
