/*
 * Stores the typed user name text unchanged in the shared state.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class LoginUserInput(
    private val user: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) = setLoginUser(user, text)
}
