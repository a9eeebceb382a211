/*
 * Stores only the first six digits typed into the login code field.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class LoginCodeInput(
    private val code: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) = setLoginCode(code, text.filter { c -> c.isDigit() }.take(6))
}
