/*
 * Stores the password text exactly as typed, with no filtering or length limit.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class LoginPasswordInput(
    private val pw: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) = setLoginPassword(pw, text)
}
