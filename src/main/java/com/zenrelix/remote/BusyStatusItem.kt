/*
 * Renders the MobileFiles status text and, while files.busy is true, a full-width progress bar and
 * a cancel button.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class BusyStatusItem(
    private val files: MobileFiles,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // An empty status string shows no text at all.
            if (files.status.isNotEmpty()) {
                Text(files.status)
            }
            if (files.busy) {
                LinearProgressIndicator(files.progress, Modifier.fillMaxWidth())
                // The label reads "Cancel". Each recomposition builds a new CancelAction bound to
                // the same files instance.
                TextButton(CancelAction(files)) { Text("取消") }
            }
        }
    }
}
