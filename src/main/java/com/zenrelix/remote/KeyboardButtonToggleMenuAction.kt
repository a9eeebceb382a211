/*
 * Inverts the shared keyboardMenu flag on each click, so repeated clicks alternate between open
 * and closed.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

private class KeyboardButtonToggleMenuAction(
    private val keyboardMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        keyboardMenu.value = !keyboardMenu.value
    }
}
