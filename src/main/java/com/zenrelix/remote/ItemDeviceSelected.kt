/*
 * Selection callback: pairs the captured item with the picked device and hands the pair to
 * setWorkspace.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ItemDeviceSelected(private val item: JSONObject, private val workspace: MutableState<Pair<JSONObject, JSONObject>?>) : (JSONObject) -> Unit {
    override fun invoke(device: JSONObject) =
        setWorkspace(workspace, item to device)
}
