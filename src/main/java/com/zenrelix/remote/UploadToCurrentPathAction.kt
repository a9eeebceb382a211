/*
 * Uploads the file to whatever files.path holds at tap time, not at construction time.
 */
package com.zenrelix.remote

internal class UploadToCurrentPathAction(
    private val files: MobileFiles,
    private val file: PhoneFile,
) : () -> Unit {
    override fun invoke() {
        files.upload(file, files.path)
    }
}
