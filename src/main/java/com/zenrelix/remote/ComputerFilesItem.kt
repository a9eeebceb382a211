/*
 * Renders the computer-file section of a lazy list. It shows a heading with the bound peer and one
 * browse button for each remote session. Once the phone is connected to a computer, it adds
 * buttons to receive the selected files, go up a level and refresh, along with the current path. A
 * footer hint closes the section. Every button reads its state from the shared MobileFiles and
 * calls back into it, and each is disabled while that object reports busy, so no new request
 * starts until the current one finishes.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ComputerFilesItem(
    private val files: MobileFiles,
    private val connections: List<RemoteSession>,
    private val browseComputer: ((RemoteSession) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HorizontalDivider()
        // A null boundPeerID shows a prompt to pick a computer instead of an ID.
        Text("电脑文件 · ${files.boundPeerID ?: "请选择电脑"}", style = MaterialTheme.typography.titleMedium)
        connections.forEach { session ->
            TextButton(
                { browseComputer?.invoke(session) },
                enabled = !files.busy,
            ) {
                Text("浏览电脑 ${session.peerId}")
            }
        }
        if (!files.connected) {
            Text("连接电脑后，可浏览、下载和发送文件")
        } else {
            TextButton(
                { files.requestSelectedFiles() },
                enabled = files.canTransfer && !files.busy,
                content = receiveSelectedButtonContent,
            )
            Text(
                files.path.ifEmpty { "电脑磁盘" },
                style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                TextButton(
                    { files.list(ShareWire.parent(files.path)) },
                    enabled = files.canTransfer &&
                        !files.loading &&
                        !files.busy &&
                        files.path !in listOf("", "/"),
                ) {
                    Text("上一级")
                }
                TextButton(
                    { files.list(files.path) },
                    enabled = files.canTransfer && !files.loading && !files.busy,
                ) {
                    Text("刷新")
                }
            }
            // The progress bar appears only while a listing is loading.
            if (files.loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
        Text(
            "点击文件下载后，可直接选择手机应用打开或分享。传输时保持 App 在前台，锁屏或断连后可重新发起。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
