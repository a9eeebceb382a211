/*
 * Input callback keeping only digits, capped at six: typing "12a3456789" stores "123456".
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class InviteCodeChanged(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) =
        setInvitation(state, text.filter(Char::isDigit).take(6))
}
