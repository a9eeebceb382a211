package com.zenrelix.remote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class KeyboardMenuContent(
    private val onToggleCombo: () -> Unit,
    private val session: RemoteSession,
    private val onToggleIme: () -> Unit,
    private val imeVisible: Boolean,
    private val comboVisible: Boolean,
    private val keyboardMenu: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        val lambda1 = `ComposableSingletons$TouchpadOverlayKt`.lambda_1
        // Remembered per callback, so recompositions reuse the same click object until
        // onToggleCombo changes.
        val comboClick =
            remember(onToggleCombo) { ComboToggleClick(onToggleCombo, keyboardMenu) }
        val lambda2 = `ComposableSingletons$TouchpadOverlayKt`.lambda_2
        DropdownMenuItem(text = lambda1, onClick = comboClick, leadingIcon = lambda2)
        val capText = session.capText
        val lambda3 = `ComposableSingletons$TouchpadOverlayKt`.lambda_3
        val imeClick = remember(onToggleIme) { ImeToggleClick(onToggleIme, keyboardMenu) }
        val lambda4 = `ComposableSingletons$TouchpadOverlayKt`.lambda_4
        // The IME entry is disabled whenever session.capText is false.
        DropdownMenuItem(text = lambda3, onClick = imeClick, leadingIcon = lambda4, enabled = capText)
        // This third entry shows only while the IME or the combo is visible.
        if (imeVisible || comboVisible) {
            val lambda5 = `ComposableSingletons$TouchpadOverlayKt`.lambda_5
            // imeVisible is a key because the click object captures it, and a stale value would
            // toggle the wrong thing.
            val imeComboClick = remember(imeVisible, onToggleIme, onToggleCombo) {
                ImeComboToggleClick(imeVisible, onToggleIme, onToggleCombo, keyboardMenu)
            }
            val lambda6 = `ComposableSingletons$TouchpadOverlayKt`.lambda_6
            DropdownMenuItem(text = lambda5, onClick = imeComboClick, leadingIcon = lambda6)
        }
    }
}
