/*
 * Click handler that switches the shared mode state to "view".
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class SetViewModeAction(private val mode: MutableState<String>) : () -> Unit {
    override fun invoke() {
        mode.value = "view"
    }
}
