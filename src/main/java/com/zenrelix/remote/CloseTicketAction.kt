package com.zenrelix.remote

import org.json.JSONObject

internal class CloseTicketAction(
    private val account: NetbarAccount,
    private val t: JSONObject,
) : () -> Unit {
    /**
     * optLong returns 0 when the ticket has no "id".
     */
    override fun invoke() = account.closeTicket(t.optLong("id"))
}
