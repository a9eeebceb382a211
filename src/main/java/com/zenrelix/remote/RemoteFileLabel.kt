/*
 * Maps a remote file to its name prefixed with "remote:".
 */
package com.zenrelix.remote

private object RemoteFileLabel : (ComputerFile) -> String {
    override fun invoke(file: ComputerFile): String = "remote:${file.name}"
}
