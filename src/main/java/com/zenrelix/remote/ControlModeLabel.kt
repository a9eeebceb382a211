/*
 * Row label whose bullet is filled only while the shared mode equals "control", and hollow for any
 * other value.
 */
package com.zenrelix.remote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ControlModeLabel(private val mode: MutableState<String>) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.Content() {
        Text(if (mode.value == "control") "● 控制" else "○ 控制")
    }
}
