/*
 * Asks the account to send an SMS to the phone number currently held in state.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class SendSmsAction(
    private val account: NetbarAccount,
    private val phone: MutableState<String>,
) : () -> Unit {
    override fun invoke() = account.sendSMS(loginPhoneValue(phone))
}
