/*
 * Function object that passes each invocation straight on to the onFiles callback it was given.
 */
package com.zenrelix.remote

private class FilesClick(private val onFiles: () -> Unit) : () -> Unit {
    override fun invoke() {
        onFiles()
    }
}
