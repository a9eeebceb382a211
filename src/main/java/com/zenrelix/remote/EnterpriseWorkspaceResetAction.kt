/*
 * Returns the sync-rule form to its blank create state: clearing editing makes the next save a
 * POST of a new rule, and name, source and targets are emptied.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class EnterpriseWorkspaceResetAction(
    private val editing: MutableState<JSONObject?>,
    private val ruleName: MutableState<String>,
    private val source: MutableState<String>,
    private val targets: MutableState<Map<Long, String>>,
) : () -> Unit {
    override fun invoke() {
        editing.value = null
        ruleName.value = ""
        source.value = ""
        targets.value = emptyMap()
    }
}
