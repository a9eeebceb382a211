/*
 * Adapts MobileFiles.confirmSelection into a no-argument callback usable as an onClick handler.
 */
package com.zenrelix.remote

internal class ConfirmSelectionAction(
    private val files: MobileFiles,
) : () -> Unit {
    override fun invoke() {
        files.confirmSelection()
    }
}
