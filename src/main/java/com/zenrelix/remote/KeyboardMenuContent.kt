/*
 * Builds the keyboard dropdown's items: a combo-key entry, an input-method entry, and, while the
 * input method or combo panel is showing, an entry that collapses it. Content is an extension on
 * ColumnScope, so it has to be called inside a column body such as a dropdown menu. The combo and
 * input-method items share the keyboardMenu state with their click actions, which clear it before
 * running their callback, so choosing either item closes the menu.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Icon tint of the menu items: the accent blue of the settings sheet.
private val Accent = Color(0xFF79B9FF)

internal class KeyboardMenuContent(
    private val onToggleCombo: () -> Unit,
    private val session: RemoteSession,
    private val onToggleIme: () -> Unit,
    private val imeVisible: Boolean,
    private val comboVisible: Boolean,
    private val keyboardMenu: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // remember is keyed only on onToggleCombo, so the same action instance is reused across
        // recompositions until that callback changes; a different keyboardMenu object would not
        // rebuild it.
        val comboClick =
            remember(onToggleCombo) { KeyboardButtonComboAction(onToggleCombo, keyboardMenu) }
        DropdownMenuItem(
            text = { Text("组合键", color = Color.White) },
            onClick = comboClick,
            leadingIcon = { ToolGlyph(ToolIcon.Keyboard, Accent, Modifier.size(20.dp)) },
        )
        // capText is read from the session on every composition; when it is false, the
        // input-method item is grey and disabled, so imeClick does not run.
        val capText = session.capText
        val imeClick = remember(onToggleIme) { KeyboardButtonImeAction(onToggleIme, keyboardMenu) }
        DropdownMenuItem(
            text = { Text("输入法", color = if (capText) Color.White else Color.Gray) },
            onClick = imeClick,
            leadingIcon = {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = null,
                    tint = Accent,
                    modifier = Modifier.size(20.dp),
                )
            },
            enabled = capText,
        )
        // The collapse item shows only while one of the panels is visible; when both flags are
        // true, imeVisible decides, giving the 收起输入法 label.
        if (imeVisible || comboVisible) {
            // Keying on imeVisible rebuilds the remembered click whenever the visible panel
            // switches, so it targets the right toggle.
            val imeComboClick = remember(imeVisible, onToggleIme, onToggleCombo) {
                ImeComboToggleClick(imeVisible, onToggleIme, onToggleCombo, keyboardMenu)
            }
            DropdownMenuItem(
                text = { Text(if (imeVisible) "收起输入法" else "收起组合键面板", color = Color.White) },
                onClick = imeComboClick,
                leadingIcon = {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = Accent, modifier = Modifier.size(20.dp))
                },
            )
        }
    }
}
