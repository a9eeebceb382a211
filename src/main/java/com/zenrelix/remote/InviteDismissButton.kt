/*
 * Text button that runs the supplied dismiss callback when clicked and holds no state of its own.
 */
package com.zenrelix.remote

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class InviteDismissButton(private val dismiss: () -> Unit) {
    @Composable
    fun Content() {
        TextButton(onClick = dismiss, content = { Text("取消") })
    }
}
