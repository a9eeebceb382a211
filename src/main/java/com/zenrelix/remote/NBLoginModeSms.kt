/*
 * Sets the shared login mode state to 1; NBLoginModePassword uses 0.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class NBLoginModeSms(
    private val mode: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = setLoginMode(mode, 1)
}
