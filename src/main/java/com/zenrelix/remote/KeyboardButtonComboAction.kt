/*
 * Closes the keyboard menu by clearing the shared keyboardMenu flag, then runs the onToggleCombo
 * callback, in that order.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class KeyboardButtonComboAction(
    private val onToggleCombo: () -> Unit,
    private val keyboardMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        keyboardMenu.value = false
        onToggleCombo()
    }
}
