/*
 * Text-change handler that keeps only digits, capped at six, so "12a34567" stores "123456".
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class InvitationInput(
    private val invitation: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) = setInvitation(invitation, text.filter { c -> c.isDigit() }.take(6))
}
