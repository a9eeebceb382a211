/*
 * Binds one JSON item to a manage callback so it can serve as a no-argument handler.
 */
package com.zenrelix.remote

import org.json.JSONObject

internal class NBCafeManageAction(
    private val manage: (JSONObject) -> Unit,
    private val d: JSONObject,
) : () -> Unit {
    override fun invoke() = manage(d)
}
