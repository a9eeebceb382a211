package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class ImeComboToggleClick(
    private val imeVisible: Boolean,
    private val onToggleIme: () -> Unit,
    private val onToggleCombo: () -> Unit,
    private val keyboardMenu: MutableState<Boolean>
) : () -> Unit {
    /**
     * Closes the keyboard menu, then hides the IME if it is showing,
     * otherwise toggles the combo.
     */
    override fun invoke() {
        // Cleared first so the menu closes whichever branch runs.
        keyboardMenu.value = false
        // imeVisible is fixed at construction, so callers must rebuild this when it changes.
        if (imeVisible) onToggleIme() else onToggleCombo()
    }
}
