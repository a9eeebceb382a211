/*
 * Wraps a display-options callback as a click action that just invokes it.
 */
package com.zenrelix.remote

internal class DisplayOptionsAction(
    private val onDisplayOptions: () -> Unit,
) : () -> Unit {
    override fun invoke() = onDisplayOptions()
}
