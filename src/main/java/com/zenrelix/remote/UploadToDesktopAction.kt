/*
 * Uploads the file, passing the literal "%DESKTOP%" token as the destination path.
 */
package com.zenrelix.remote

internal class UploadToDesktopAction(
    private val files: MobileFiles,
    private val file: PhoneFile,
) : () -> Unit {
    override fun invoke() {
        files.upload(file, "%DESKTOP%")
    }
}
