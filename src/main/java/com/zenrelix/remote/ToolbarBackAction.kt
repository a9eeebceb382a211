/*
 * Toolbar back click action that simply invokes the supplied onBack callback.
 */
package com.zenrelix.remote

private class ToolbarBackAction(
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = onBack()
}
