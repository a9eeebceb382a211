/*
 * Clears the shared keyboardMenu flag to close the menu first, then runs the onToggleIme callback.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class KeyboardButtonImeAction(
    private val onToggleIme: () -> Unit,
    private val keyboardMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        keyboardMenu.value = false
        onToggleIme()
    }
}
