/*
 * Click handler that sets the shared approvals-open state to true.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class ApprovalsOpenAction(
    private val approvalsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setApprovalsOpen(approvalsOpen, true)
}
