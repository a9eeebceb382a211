/*
 * Chooses an action per ticket: waiting tickets are claimed by id, and the others connect using
 * their device signature field.
 */
package com.zenrelix.remote

import org.json.JSONObject

internal class TicketAction(
    private val waiting: Boolean,
    private val account: NetbarAccount,
    private val ticket: JSONObject,
) : () -> Unit {
    override fun invoke() {
    if (waiting) account.claimTicket(ticket.optLong("id")) else account.connect(ticket.optString("device_sig_id"))
}
}
