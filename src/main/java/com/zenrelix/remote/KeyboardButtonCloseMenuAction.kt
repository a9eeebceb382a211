/*
 * Click action that closes the keyboard menu by setting the shared keyboardMenu flag to false.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

private class KeyboardButtonCloseMenuAction(
    private val keyboardMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        keyboardMenu.value = false
    }
}
