/*
 * Validates the sync-rule form and submits it through mutate. invoke filters the targets and
 * checks the fields; on failure it sets error and returns without a request. Otherwise it builds
 * the JSON body, and editing decides between a POST for a new rule and a PATCH for the edited one.
 * A reset action over editing, name, source and targets is passed along to mutate.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal class EnterpriseWorkspaceDeployAction(
    private val device: JSONObject,
    private val cafe: JSONObject,
    private val targets: MutableState<Map<Long, String>>,
    private val choices: List<JSONObject>,
    private val interval: MutableState<String>,
    private val ruleName: MutableState<String>,
    private val source: MutableState<String>,
    private val error: MutableState<String>,
    private val editing: MutableState<JSONObject?>,
    private val deploy: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val account: NetbarAccount,
    private val root: String,
    private val data: MutableState<JSONObject>,
    private val page: MutableState<Int>,
    private val watchEnabled: MutableState<Boolean>,
    private val watchAll: MutableState<Boolean>,
    private val watchPaths: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Keeps only ids still present in choices that have non-blank paths, so stale or empty
        // selections stay out of both the body and the 1 to 32 count.
        val selectedTargets =
            targets.value
                .filterKeys { id -> choices.any { it.optLong("id") == id } }
                .filterValues { it.isNotBlank() }
        // Non-numeric text becomes null and fails the check below; the interval must be 30 to
        // 86,400 inclusive, so "45" passes and "20" fails.
        val seconds = interval.value.toIntOrNull()
        if (
            ruleName.value.isBlank() ||
                !EnterprisePath.valid(source.value) ||
                seconds == null || seconds !in 30..86_400 ||
                selectedTargets.size !in 1..32 ||
                selectedTargets.values.any { !EnterprisePath.valid(it) }
        ) {
            error.value = "请检查规则名称、绝对目录、目标电脑和间隔秒数"
            return
        }
        val body =
            JSONObject()
                .put("name", ruleName.value)
                .put("source_device_id", device.optLong("id"))
                .put("source_path", source.value)
                .put("interval_seconds", seconds)
                .put(
                    "targets",
                    JSONArray().apply {
                        selectedTargets.forEach { (id, path) ->
                            put(JSONObject().put("device_id", id).put("path", path))
                        }
                    },
                )
        // An edit sends the rule's revision and no enabled field, while a new rule is sent with
        // enabled set to true.
        editing.value?.let { body.put("revision", it.optLong("revision")) }
            ?: body.put("enabled", true)
        // A rule being edited is PATCHed at its own id path; otherwise a POST goes to the cafe's
        // sync-rules path.
        val method = if (editing.value == null) "POST" else "PATCH"
        val url =
            editing.value?.let { "/api/v1/sync-rules/${it.optLong("id")}" }
                ?: "/api/v1/cafes/${cafe.optLong("id")}/sync-rules"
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
            method,
            url,
            body,
            EnterpriseWorkspaceResetAction(editing, ruleName, source, targets),
        )
    }
}
