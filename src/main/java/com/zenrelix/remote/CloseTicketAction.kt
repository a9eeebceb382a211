/*
 * Closes the bound ticket through the account by its id; a missing id reads as 0.
 */
package com.zenrelix.remote

import org.json.JSONObject

internal class CloseTicketAction(
    private val account: NetbarAccount,
    private val ticket: JSONObject,
) : () -> Unit {
    override fun invoke() = account.closeTicket(ticket.optLong("id"))
}
