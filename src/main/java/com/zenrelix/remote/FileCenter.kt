/*
 * Builds a full-screen file-transfer dialog over a MobileFiles state holder, a clipboard panel,
 * and a helper that hands phone files to other apps. FileCenter only wraps the body in
 * NetbarTheme. The body refreshes the listing when the connection comes up, sends picked photos
 * and documents to files.importFile, asks the user to confirm a pending selection, and passes
 * files waiting in receivedForShare to sharePhoneFiles. sharePhoneFiles wraps files in
 * FileProvider URIs and starts a chooser.
 */
package com.zenrelix.remote

import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider

@Composable
fun FileCenter(
    files: MobileFiles,
    connections: List<RemoteSession> = emptyList(),
    sendToComputer: ((PhoneFile, RemoteSession) -> Unit)? = null,
    browseComputer: ((RemoteSession) -> Unit)? = null,
    forwardToComputer: ((ComputerFile, RemoteSession) -> Unit)? = null,
    dismiss: () -> Unit
) = NetbarTheme {
    FileCenterBody(files, connections, sendToComputer, browseComputer, forwardToComputer, dismiss)
}

@Composable
private fun FileCenterBody(
    files: MobileFiles,
    connections: List<RemoteSession>,
    sendToComputer: ((PhoneFile, RemoteSession) -> Unit)?,
    browseComputer: ((RemoteSession) -> Unit)?,
    forwardToComputer: ((ComputerFile, RemoteSession) -> Unit)?,
    dismiss: () -> Unit
) {
    // The effect reruns on every change of connected but lists only when it becomes true, using
    // the current path.
    LaunchedEffect(files.connected) { if (files.connected) files.list(files.path) }
    val context = LocalContext.current
    // The photo picker allows at most 20 items. Each returned URI is imported on its own, and an
    // empty result imports nothing.
    val photos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(20)
    ) { uris -> uris.forEach(files::importFile) }
    LaunchedEffect(files.receivedForShare) {
        if (files.receivedForShare.isNotEmpty()) {
            // Takes a copy of the list before consumeShare, so the share uses exactly what
            // triggered this run. If the key later changes to an empty list, the isNotEmpty check
            // makes that rerun do nothing.
            val shared = files.receivedForShare
            files.consumeShare()
            sharePhoneFiles(context, shared, openAfterTransfer = true)
        }
    }
    // Shown only while a selection is pending. The total is the sum of each size; for example, 1
    // MB and 3 MB files read as 2 files and a formatted 4 MB.
    files.selectionConfirmation.takeIf { it.isNotEmpty() }?.let { selected ->
        AlertDialog(
            onDismissRequest = files::dismissSelection,
            confirmButton = { TextButton({ files.confirmSelection() }) { Text("开始传输") } },
            dismissButton = { TextButton(files::dismissSelection) { Text("取消") } },
            title = { Text("确认传送文件") },
            text = { Text("${selected.joinToString("\n", transform = SelectedFileName)}\n共 ${selected.size} 个文件，${Formatter.formatFileSize(context, selected.sumOf { it.size })}。传完后可选择应用打开或分享。") }
        )
    }
    // Opens the system document picker with no MIME filter, and imports each chosen URI the same
    // way as photos.
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        uris.forEach(files::importFile)
    }
    // Turning off usePlatformDefaultWidth lets the Surface fill the whole screen instead of a
    // narrow dialog.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = NB.background) {
            FileCenterContent(dismiss, files, photos, importer, context, connections, sendToComputer, browseComputer, forwardToComputer)
        }
    }
}

@Composable
internal fun ClipboardPanel(clipboard: MobileClipboard) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        HorizontalDivider()
        Text("文字与图片剪贴板", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("前台自动同步文字和图片")
            // The switch stays visible but cannot be toggled while canSend is false.
            Switch(checked = clipboard.enabled, onCheckedChange = clipboard::changeEnabled, enabled = clipboard.canSend)
        }
        // Disabled while busy so a second send cannot start over one in progress.
        TextButton(clipboard::sendCurrent, enabled = clipboard.canSend && !clipboard.busy) { Text("发送当前剪贴板") }
        TextButton(clipboard::copyIncoming, enabled = clipboard.text != null || clipboard.image != null) { Text("复制电脑端内容到手机") }
        if (clipboard.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (clipboard.status.isNotEmpty()) Text(clipboard.status, style = MaterialTheme.typography.bodySmall)
        // Previews only the first 300 characters of incoming text.
        clipboard.text?.let { Text(it.take(300), style = MaterialTheme.typography.bodySmall) }
        if (clipboard.image != null) Text("已收到图片，可复制到其他应用")
        if (!clipboard.imageSupported) Text("当前电脑尚未声明图片剪贴板支持，请更新配套电脑端。", style = MaterialTheme.typography.bodySmall)
        Text("自动同步仅在 App 前台连接期间运行。图片上限 8 MB / 1600 万像素，低内存设备可能需要先缩小图片。", style = MaterialTheme.typography.bodySmall)
    }
}

internal fun sharePhoneFiles(context: Context, files: List<PhoneFile>, openAfterTransfer: Boolean = false) {
    // Returning early also protects the first() calls below.
    if (files.isEmpty()) return
    // getUriForFile throws IllegalArgumentException for a file outside the provider's configured
    // paths, and that throw is not caught here.
    val uris = ArrayList(files.map { FileProvider.getUriForFile(context, "${context.packageName}.files", it.file) })
    val action = if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
    val send = Intent(action).apply {
        val types = uris.map { context.contentResolver.getType(it) ?: "application/octet-stream" }.distinct().singleOrNull()
        type = types ?: "*/*"
        if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris.first()) else putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // ClipData lists every URI so the read grant covers all of them, not just the first. The
        // label is the first file's name.
        clipData = android.content.ClipData.newUri(context.contentResolver, files.first().name, uris.first()).also { clip ->
            uris.drop(1).forEach { clip.addItem(android.content.ClipData.Item(it)) }
        }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The open-with chooser is used only for a single file. The share chooser is added through
    // EXTRA_INITIAL_INTENTS as an extra entry.
    val chooser = if (openAfterTransfer && uris.size == 1) {
        val open = Intent(Intent.ACTION_VIEW).setDataAndType(uris.first(), send.type).apply {
            clipData = send.clipData
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        Intent.createChooser(open, "选择应用打开")
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent.createChooser(send, "分享到其他应用")))
    } else Intent.createChooser(send, "分享到其他应用")
    // If starting the chooser fails, falls back to the plain share chooser. A second failure is
    // ignored silently.
    runCatching { context.startActivity(chooser) }.onFailure {
        runCatching { context.startActivity(Intent.createChooser(send, "分享到其他应用")) }
    }
}
