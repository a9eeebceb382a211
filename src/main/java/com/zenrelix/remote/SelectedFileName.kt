/*
 * Extracts the display name from a SelectedRemoteFile as a CharSequence.
 */
package com.zenrelix.remote

internal object SelectedFileName : (SelectedRemoteFile) -> CharSequence {
    override fun invoke(file: SelectedRemoteFile) = file.name
}
