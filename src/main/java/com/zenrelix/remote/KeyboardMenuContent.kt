package com.zenrelix.remote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Menu items close the menu before they run their callback, so the callback sees it already
 * closed.
 */
private class KeyboardMenuContent(
    private val onToggleCombo: () -> Unit,
    private val session: RemoteSession,
    private val onToggleIme: () -> Unit,
    private val keyboardMenu: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The flag is cleared first, so the menu closes even if onToggleCombo throws.
        DropdownMenuItem(
            text = { Text("组合键") },
            onClick = {
                keyboardMenu.value = false
                onToggleCombo()
            },
            leadingIcon = { KeyboardIcon(tint = Accent) },
        )
        // The input-method item only appears while session.capText is true. Otherwise the menu
        // holds only the combo item.
        if (session.capText) {
            DropdownMenuItem(
                text = { Text("输入法") },
                onClick = {
                    keyboardMenu.value = false
                    onToggleIme()
                },
                leadingIcon = {
                    Icon(
                        Icons.Default.Edit,
                        contentDescription = null,
                        tint = Accent,
                        modifier = Modifier.size(20.dp),
                    )
                },
            )
        }
    }
}
