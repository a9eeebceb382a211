package com.zenrelix.remote

import androidx.compose.runtime.MutableState

/**
 * Keeps only digits, capped at six, so "12-34 567" becomes "123456".
 */
internal class InviteCodeChanged(private val state: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) =
        setInvitation(state, it.filter(Char::isDigit).take(6))
}
