/*
 * Composable sound label that reads session.muted on each composition.
 */
package com.zenrelix.remote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.unit.sp

private class SoundLabel(
    private val session: RemoteSession,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Shows the muted text when muted is true and the sound text otherwise, drawn in ToolTint
        // at 11sp.
        Text(
            if (session.muted) "静音" else "声音",
            color = ToolTint,
            fontSize = 11.sp,
        )
    }
}
