/*
 * Row label whose bullet is filled only while the shared mode equals "view", the value that
 * SetViewModeAction stores.
 */
package com.zenrelix.remote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ViewModeLabel(private val mode: MutableState<String>) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.Content() {
        Text(if (mode.value == "view") "● 仅查看" else "○ 仅查看")
    }
}
