/*
 * Keeps at most eleven digits of the typed text and drops every non-digit character.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class LoginPhoneInput(
    private val phone: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) = setLoginPhone(phone, text.filter { c -> c.isDigit() }.take(11))
}
