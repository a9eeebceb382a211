/*
 * Logs in with the current phone and SMS code states, which are read at click time rather than at
 * construction.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class SmsLoginAction(
    private val account: NetbarAccount,
    private val phone: MutableState<String>,
    private val code: MutableState<String>,
) : () -> Unit {
    override fun invoke() = account.smsLogin(loginPhoneValue(phone), loginCodeValue(code))
}
