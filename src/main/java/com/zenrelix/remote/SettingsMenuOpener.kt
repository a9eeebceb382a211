/*
 * When invoked, sets the given boolean state to true so the settings menu shows.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

private class SettingsMenuOpener(
    private val settingsMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        settingsMenu.value = true
    }
}
