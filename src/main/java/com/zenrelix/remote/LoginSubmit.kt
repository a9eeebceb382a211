/*
 * Reads the current user and password states at click time and passes them to the account login.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class LoginSubmit(
    private val account: NetbarAccount,
    private val user: MutableState<String>,
    private val pw: MutableState<String>,
) : () -> Unit {
    override fun invoke() = account.login(loginUserValue(user), loginPasswordValue(pw))
}
