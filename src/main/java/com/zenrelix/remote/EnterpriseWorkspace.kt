package com.zenrelix.remote

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-screen operations workspace of one enterprise PC. It owns the states of
 * EnterpriseWorkspaceBody, loads the shown page on opening and whenever another page is picked, and
 * asks before a sync rule is deleted.
 */
@Composable
fun EnterpriseWorkspace(account: NetbarAccount, cafe: JSONObject, device: JSONObject, dismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Every path of the workspace lies below the enterprise and the PC's numeric id.
    val root = "/api/v1/cafes/${cafe.optLong("id")}/devices/${device.optLong("id")}"
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val data = remember { mutableStateOf(JSONObject()) }
    val page = remember { mutableStateOf(0) }
    val watchEnabled = remember { mutableStateOf(false) }
    val watchAll = remember { mutableStateOf(false) }
    val watchPaths = remember { mutableStateOf("") }
    val menu = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val ruleName = remember { mutableStateOf("") }
    val source = remember { mutableStateOf("") }
    val interval = remember { mutableStateOf("300") }
    val targets = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    val deleteRule = remember { mutableStateOf<JSONObject?>(null) }
    val pages = listOf(
        "概览", "硬件", "性能", "进程", "服务", "网络连接", "启动项与模块", "事件日志",
        "每日变更", "操作记录", "文件监控", "目录同步", "自动升级", "详细采集", "负荷历史",
    )
    // Changes need the enterprise's remote and deploy permissions; a missing flag counts as allowed,
    // as perm_remote does on the home screen.
    val deploy = cafe.optBoolean("perm_remote", true) && cafe.optBoolean("perm_deploy", true)
    LaunchedEffect(page.value) { refreshEnterpriseDevice(scope, root, cafe, account, busy, error, data, page, watchEnabled, watchAll, watchPaths) }
    Dialog(dismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = NB.background) {
            EnterpriseAdaptiveArea {
                EnterpriseWorkspaceBody(
                    cafe, device, dismiss, scope, root, account, busy, error, data, page, watchEnabled, watchAll,
                    watchPaths, menu, pages, deploy, editing, ruleName, source, interval, targets, deleteRule,
                )
            }
        }
        deleteRule.value?.let { rule ->
            AlertDialog(
                onDismissRequest = { deleteRule.value = null },
                title = { Text("删除目录同步") },
                text = { Text("确定删除“" + rule.optString("name") + "”？") },
                confirmButton = {
                    TextButton({
                        deleteRule.value = null
                        enterpriseAction(scope, busy, "/rules/${rule.optLong("id")}", JSONObject(), account, root, cafe, error, data, page, watchEnabled, watchAll, watchPaths, "DELETE")
                    }) { Text("确认删除") }
                },
                dismissButton = { TextButton({ deleteRule.value = null }) { Text("取消") } },
            )
        }
    }
}

/** Shows a JSON value under its label: objects and arrays entry by entry, a missing value as unknown. */
@Composable
fun EnterpriseValue(label: String, value: Any?) {
    when (value) {
        is JSONObject -> Column {
            Text(label, fontWeight = FontWeight.Bold)
            Column(Modifier.padding(start = 12.dp)) { for (key in value.keys()) EnterpriseValue(enterpriseLabel(key), value.opt(key)) }
        }
        is JSONArray -> Column {
            Text(label + "（" + value.length() + "）", fontWeight = FontWeight.Bold)
            Column(Modifier.padding(start = 12.dp)) {
                for (i in 0 until value.length()) {
                    val item = value.opt(i)
                    // An object row is one line of its labelled fields.
                    if (item is JSONObject) Text(item.keys().asSequence().joinToString("  ") { enterpriseLabel(it) + "：" + item.opt(it) })
                    else EnterpriseValue("${i + 1}", item)
                }
            }
        }
        null, JSONObject.NULL -> Text(label + "：未知", color = NB.hint)
        else -> Text(label + "：" + value)
    }
}

/** Chinese label of a snapshot field; unknown fields keep their key. */
fun enterpriseLabel(field: String): String = when (field) {
    "status" -> "状态"
    "metrics" -> "负载指标"
    "os" -> "操作系统"
    "security" -> "安全"
    "coverage" -> "采集覆盖范围"
    "errors" -> "采集错误"
    "hardware" -> "硬件"
    "processes" -> "进程"
    "services" -> "服务"
    "connections" -> "网络连接"
    "startup_items" -> "启动项"
    "injection_items" -> "注入项"
    "modules" -> "模块"
    "event_logs" -> "事件日志"
    else -> field
}

/** Path below the workspace root that holds a page's data; pages 0 to 7 share the snapshot. */
private fun enterprisePagePath(page: Int) = when (page) {
    8 -> "/changes"
    9 -> "/operations"
    10 -> "/watch"
    11 -> "/rules"
    12 -> "/upgrade"
    13 -> "/collectors"
    14 -> "/load"
    else -> "/snapshot"
}

/** Runs one workspace request at a time: busy while it runs, its failure shown in error. */
private fun enterpriseRun(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, block: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "请求失败"
        } finally {
            busy.value = false
        }
    }
}

/** Loads the shown page; the watch page also fills the watch form. */
private suspend fun enterpriseLoad(
    root: String, account: NetbarAccount, data: MutableState<JSONObject>, page: MutableState<Int>,
    watchEnabled: MutableState<Boolean>, watchAll: MutableState<Boolean>, watchPaths: MutableState<String>,
) {
    val reply = account.enterpriseRequest("GET", root + enterprisePagePath(page.value))
    if (page.value == 10) {
        watchEnabled.value = reply.optBoolean("enabled")
        watchAll.value = reply.optBoolean("all_fixed_disks")
        val paths = reply.optJSONArray("paths")
        watchPaths.value = (0 until (paths?.length() ?: 0)).joinToString("\n") { paths!!.optString(it) }
    }
    data.value = reply
}

internal fun refreshEnterpriseDevice(
    scope: CoroutineScope, root: String, cafe: JSONObject, account: NetbarAccount, busy: MutableState<Boolean>,
    error: MutableState<String>, data: MutableState<JSONObject>, page: MutableState<Int>,
    watchEnabled: MutableState<Boolean>, watchAll: MutableState<Boolean>, watchPaths: MutableState<String>,
) = enterpriseRun(scope, busy, error) { enterpriseLoad(root, account, data, page, watchEnabled, watchAll, watchPaths) }

/** Appends the next rows of the daily changes (page 8, "items") or the operation log (page 9, "events"). */
internal fun loadMoreEnterprise(
    scope: CoroutineScope, root: String, cafe: JSONObject, account: NetbarAccount, busy: MutableState<Boolean>,
    error: MutableState<String>, data: MutableState<JSONObject>, page: MutableState<Int>,
    watchEnabled: MutableState<Boolean>, watchAll: MutableState<Boolean>, watchPaths: MutableState<String>,
) = enterpriseRun(scope, busy, error) {
    val key = if (page.value == 8) "items" else "events"
    val shown = data.value.optJSONArray(key)
    val reply = account.enterpriseRequest("GET", root + enterprisePagePath(page.value) + "?offset=" + (shown?.length() ?: 0))
    // A new array, so that the screen sees a changed value rather than the one it already shows.
    val rows = JSONArray()
    for (part in listOf(shown, reply.optJSONArray(key))) for (i in 0 until (part?.length() ?: 0)) rows.put(part!!.get(i))
    data.value = reply.put(key, rows)
}

/** Saves the watch form; the path list holds one absolute directory a line. */
internal fun saveEnterpriseWatch(
    scope: CoroutineScope, root: String, cafe: JSONObject, account: NetbarAccount, busy: MutableState<Boolean>,
    error: MutableState<String>, data: MutableState<JSONObject>, page: MutableState<Int>,
    watchEnabled: MutableState<Boolean>, watchAll: MutableState<Boolean>, watchPaths: MutableState<String>,
) {
    val paths = watchPaths.value.lines().map { it.trim() }.filter { it.isNotEmpty() }
    if (!watchAll.value && paths.any { !EnterprisePath.valid(it) }) { error.value = "监控路径须为绝对目录，每行一个"; return }
    val body = JSONObject().put("enabled", watchEnabled.value).put("all_fixed_disks", watchAll.value).put("paths", JSONArray(paths))
    mutate(true, scope, busy, account, root, cafe, error, data, page, watchEnabled, watchAll, watchPaths, "PUT", "$root/watch", body)
}

/** Sends a change to root + path, then reloads the shown page. */
internal fun enterpriseAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, path: String, body: JSONObject, account: NetbarAccount,
    root: String, cafe: JSONObject, error: MutableState<String>, data: MutableState<JSONObject>, page: MutableState<Int>,
    watchEnabled: MutableState<Boolean>, watchAll: MutableState<Boolean>, watchPaths: MutableState<String>,
    method: String = "POST",
) = mutate(true, scope, busy, account, root, cafe, error, data, page, watchEnabled, watchAll, watchPaths, method, root + path, body)

/** Sends a change to a full API path when deploy is allowed, runs onDone after success, then reloads the shown page. */
internal fun mutate(
    deploy: Boolean, scope: CoroutineScope, busy: MutableState<Boolean>, account: NetbarAccount, root: String,
    cafe: JSONObject, error: MutableState<String>, data: MutableState<JSONObject>, page: MutableState<Int>,
    watchEnabled: MutableState<Boolean>, watchAll: MutableState<Boolean>, watchPaths: MutableState<String>,
    method: String, url: String, body: JSONObject, onDone: (() -> Unit)? = null,
) {
    if (!deploy) { error.value = "需要企业的远控和部署权限才能修改"; return }
    enterpriseRun(scope, busy, error) {
        account.enterpriseRequest(method, url, body)
        onDone?.invoke()
        enterpriseLoad(root, account, data, page, watchEnabled, watchAll, watchPaths)
    }
}
