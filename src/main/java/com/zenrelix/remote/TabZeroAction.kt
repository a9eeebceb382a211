/*
 * Resets the shared tab state to 0; RefreshTabAction uses 1.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class TabZeroAction(
    private val tab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = setTab(tab, 0)
}
