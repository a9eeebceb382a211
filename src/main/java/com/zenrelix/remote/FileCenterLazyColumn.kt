/*
 * Fills a lazy list with the file center's sections in a fixed order: the local header, the import
 * buttons, the phone's files, the computer header, one row per entry in files.entries, and a
 * footer. Each entry row is a full-width button with a dropdown menu attached. The menu offers a
 * download to the phone and one forward action for each connection. Every input is captured once
 * at construction and read each time the list is built.
 */
package com.zenrelix.remote

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Because it implements (LazyListScope) -> Unit, an instance can be passed wherever a lazy list
 * content lambda is expected.
 */
internal class FileCenterLazyColumn(
    private val files: MobileFiles,
    private val photos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val importer: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val context: Context,
    private val connections: List<RemoteSession>,
    private val sendToComputer: (PhoneFile, RemoteSession) -> Unit,
    private val browseComputer: (RemoteSession) -> Unit,
    private val forwardToComputer: (ComputerFile, RemoteSession) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * The calls run top to bottom, and that order is the order the sections appear on screen.
     */
    override fun invoke(list: LazyListScope) {
        list.item { FileCenterLocalHeader(files) }
        list.item { FileCenterImportButtons(files, photos, importer) }
        list.fileCenterLocalFiles(files, context, connections, sendToComputer)
        list.item { FileCenterComputerHeader(files, connections, browseComputer) }
        // The name is the stable key, so names within entries must be distinct; the key keeps each
        // row's remembered menu state attached to its entry when the list changes.
        list.items(files.entries, key = { it.name }) { file ->
            // Whether the forward menu of this entry is open; reset when the entry's name changes
            val menuOpen = remember(file.name) { mutableStateOf(false) }
            // The Box anchors the dropdown to this row's button, so the menu opens at the entry
            // that was tapped.
            Box {
                // A folder opens its listing and a file opens its menu; both are blocked while
                // transfers are not allowed or while another operation or a load is in progress.
                TextButton(
                    onClick = OpenEntryAction(file, files, menuOpen),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    enabled = files.canTransfer && !files.busy && !files.loading,
                ) {
                    Text(file.name)
                }
                // Only menuOpen controls visibility, and a dismissal clears it.
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                ) {
                    // Each menu item closes the menu first, then starts its action.
                    DropdownMenuItem(
                        text = { Text("下载到手机") },
                        onClick = {
                            menuOpen.value = false
                            files.download(file)
                        },
                    )
                    // With no connections, the menu holds only the download item.
                    connections.forEach { connection ->
                        DropdownMenuItem(
                            text = { Text("转发到电脑 ${connection.peerId}") },
                            onClick = {
                                menuOpen.value = false
                                forwardToComputer(file, connection)
                            },
                        )
                    }
                }
            }
        }
        // The footer is added after every entry row.
        list.item { FileCenterFooter(files) }
    }
}
