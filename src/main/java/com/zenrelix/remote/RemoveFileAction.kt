/*
 * Click handler that passes its captured phone file to files.remove.
 */
package com.zenrelix.remote

internal class RemoveFileAction(
    private val files: MobileFiles,
    private val file: PhoneFile,
) : () -> Unit {
    override fun invoke() {
        files.remove(file)
    }
}
