/*
 * Sets the shared keyboardMenu flag to false, so repeated clicks leave the menu closed.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

private class KeyboardMenuCloseAction(
    private val keyboardMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        keyboardMenu.value = false
    }
}
