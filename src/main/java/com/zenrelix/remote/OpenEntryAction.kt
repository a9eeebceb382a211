/*
 * Click handler for one remote entry. A directory is listed in place, using its remotePath or else
 * the current path joined with its name. A file opens its menu instead.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class OpenEntryAction(
    private val entry: ComputerFile,
    private val files: MobileFiles,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (entry.directory) {
            files.list(entry.remotePath ?: ShareWire.join(files.path, entry.name))
        } else {
            menuOpen.value = true
        }
    }
}
