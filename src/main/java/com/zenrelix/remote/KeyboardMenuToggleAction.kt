/*
 * Inverts the shared keyboardMenu flag, so a click opens a closed menu or closes an open one.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

private class KeyboardMenuToggleAction(
    private val keyboardMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        keyboardMenu.value = !keyboardMenu.value
    }
}
