/*
 * Handler that clears the shared workspace pair state by setting it to null.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClearWorkspaceAction(
    private val workspace: MutableState<Pair<JSONObject, JSONObject>?>,
) : () -> Unit {
    override fun invoke() = setWorkspace(workspace, null)
}
