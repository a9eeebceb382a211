/*
 * Builds the content of a button that sends to one computer. It shows an 18 dp upload symbol, a 6
 * dp gap, and a label with the session's peer ID.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SendToPeerButtonContent(
    private val session: RemoteSession,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Taking the tint from LocalContentColor lets the icon follow the button's enabled or
        // disabled content color.
        Symbol(AppSymbol.Upload, LocalContentColor.current, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("发送到电脑 ${session.peerId}")
    }
}
