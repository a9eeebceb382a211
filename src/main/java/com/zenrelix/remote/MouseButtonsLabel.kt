/*
 * Composable label for the mouse-buttons option, with a check mark added to the text when
 * mouseButtons is true.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class MouseButtonsLabel(
    private val mouseButtons: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (mouseButtons) "按键 ✓" else "按键")
    }
}
