/*
 * Wraps MobileFiles.cancel as a no-argument callback for onClick handlers.
 */
package com.zenrelix.remote

internal class CancelAction(
    private val files: MobileFiles,
) : () -> Unit {
    override fun invoke() {
        files.cancel()
    }
}
