/*
 * Sets the shared login mode state to 0; NBLoginModeSms uses 1.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class NBLoginModePassword(
    private val mode: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = setLoginMode(mode, 0)
}
