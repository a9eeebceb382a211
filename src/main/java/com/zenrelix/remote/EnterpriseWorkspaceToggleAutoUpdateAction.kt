/*
 * Sends a PATCH to root's auto-update-config through mutate, flipping the enabled flag currently
 * held in data and sending data's revision along with it.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class EnterpriseWorkspaceToggleAutoUpdateAction(
    private val root: String,
    private val data: MutableState<JSONObject>,
    private val deploy: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val account: NetbarAccount,
    private val cafe: JSONObject,
    private val error: MutableState<String>,
    private val page: MutableState<Int>,
    private val watchEnabled: MutableState<Boolean>,
    private val watchAll: MutableState<Boolean>,
    private val watchPaths: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The body is read from data at click time, so true is sent as false and false as true; a
        // missing enabled or revision reads as false or 0 through optBoolean and optLong.
        mutate(
            deploy,
            scope,
            busy,
            account,
            root,
            cafe,
            error,
            data,
            page,
            watchEnabled,
            watchAll,
            watchPaths,
            "PATCH",
            "$root/auto-update-config",
            JSONObject()
                .put("revision", data.value.optLong("revision"))
                .put("enabled", !data.value.optBoolean("enabled")),
        )
    }
}
