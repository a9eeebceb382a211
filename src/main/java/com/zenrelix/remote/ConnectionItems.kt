package com.zenrelix.remote

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One chip per open connection, the one on screen selected; tapping another shows it. While a
 * session is on screen a last chip goes back to the list, leaving every connection open.
 */
fun LazyListScope.connectionItems(controller: RemoteController) {
    items(controller.connections, key = { it.callId }) { session ->
        FilterChip(
            selected = controller.session === session,
            onClick = { controller.selectSession(session) },
            label = { Text(if (session.mode == "view") "${session.peerId} · 仅查看" else session.peerId) },
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
    if (controller.session != null) item {
        AssistChip(
            onClick = { controller.showConnectionList() },
            label = { Text("返回列表") },
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}
