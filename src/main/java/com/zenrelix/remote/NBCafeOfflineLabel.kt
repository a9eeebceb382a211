/*
 * Composable row label for the offline-device toggle, driven by the shared open flag.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NBCafeOfflineLabel(
    private val offline: Int,
    private val offlineOpen: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Label() {
    // When the flag is open this shows the collapse text; otherwise it shows the offline count.
    Text(
        if (nbCafeOfflineOpenedValue(offlineOpen)) "收起离线设备" else "显示离线设备（$offline）"
    )
    }
}
