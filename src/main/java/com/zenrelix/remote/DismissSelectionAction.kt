/*
 * Adapts MobileFiles.dismissSelection into a no-argument callback usable as an onClick handler.
 */
package com.zenrelix.remote

internal class DismissSelectionAction(
    private val files: MobileFiles,
) : () -> Unit {
    override fun invoke() {
        files.dismissSelection()
    }
}
