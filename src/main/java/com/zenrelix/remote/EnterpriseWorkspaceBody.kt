/*
 * Renders the enterprise-maintenance screen for one device of the given cafe, and keeps every
 * piece of screen state in MutableState holders that the caller owns and passes in. page.value
 * selects one branch of the central when block, and data.value holds the JSON that branch reads.
 * Pages 0–7 show snapshot sections, 8–9 show paged history, 10 edits file-watch settings, 11 lists
 * and edits directory-sync rules, 12 handles upgrades, 13 toggles detailed collection, and 14
 * shows load history. Each button that starts a request passes the same state holders to a helper
 * and is disabled while busy.value is true.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun EnterpriseWorkspaceBody(
    cafe: JSONObject,
    device: JSONObject,
    dismiss: () -> Unit,
    scope: CoroutineScope,
    root: String,
    account: NetbarAccount,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    data: MutableState<JSONObject>,
    page: MutableState<Int>,
    watchEnabled: MutableState<Boolean>,
    watchAll: MutableState<Boolean>,
    watchPaths: MutableState<String>,
    menu: MutableState<Boolean>,
    pages: List<String>,
    deploy: Boolean,
    editing: MutableState<JSONObject?>,
    ruleName: MutableState<String>,
    source: MutableState<String>,
    interval: MutableState<String>,
    targets: MutableState<Map<Long, String>>,
    deleteRule: MutableState<JSONObject?>,
) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(dismiss) { Icon(Icons.Default.ArrowBack, null); Text("返回") }
            Text("企业运维", modifier = Modifier.weight(1f))
            // Refresh hands the whole set of state holders to refreshEnterpriseDevice and is
            // disabled while busy.value is true.
            TextButton({ refreshEnterpriseDevice(scope, root, cafe, account, busy, error, data, page, watchEnabled, watchAll, watchPaths) }, enabled = !busy.value) {
                Icon(Icons.Default.Refresh, "刷新"); Text("刷新")
            }
        }
        // The device's name is shown, falling back to its device_id when the name is empty, so a
        // device without a name still has a readable header.
        Text(cafe.optString("name") + " · " + device.optString("name").ifEmpty { device.optString("device_id") })
        Box {
            // The dropdown only changes page.value and closes itself; this button also serves as
            // the page title, showing pages[page.value].
            OutlinedButton(onClick = { menu.value = true }, enabled = !busy.value) { Text(pages[page.value]) }
            DropdownMenu(menu.value, { menu.value = false }) {
                for (item in pages.indices) DropdownMenuItem(text = { Text(pages[item]) }, onClick = { page.value = item; menu.value = false })
            }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.value.isNotEmpty()) Text(error.value, color = NB.red)
        // weight(1f) gives this scrolling column the height left below the header, progress bar
        // and error text.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            when (page.value) {
                8, 9 -> {
                    Text("按上海自然日保留 180 天；未知和采集缺口不推断为正常。")
                    EnterpriseValue("汇总", data.value.opt("summary"))
                    // Pages 8 and 9 share one layout: page 8 reads the "items" array and page 9
                    // reads the "events" array from the same response.
                    EnterpriseValue(if (page.value == 8) "每日变更" else "操作记录", data.value.opt(if (page.value == 8) "items" else "events"))
                    if (data.value.has("coverage")) EnterpriseValue("采集覆盖范围", data.value.opt("coverage"))
                    // A missing "has_more" reads as false, so the button only appears when the
                    // response explicitly says more rows exist.
                    if (data.value.optBoolean("has_more")) Button({ loadMoreEnterprise(scope, root, cafe, account, busy, error, data, page, watchEnabled, watchAll, watchPaths) }, enabled = !busy.value) { Text("加载更多") }
                }
                10 -> {
                    Text("只记录启用后的文件变化，不包含文件内容；系统权限或缓冲溢出可能产生采集缺口。")
                    // Both checkboxes depend only on deploy, not on busy, so they can still be
                    // toggled while a request is running; the save button below is the control
                    // that checks both.
                    Row(verticalAlignment = Alignment.Top) { Checkbox(watchEnabled.value, { watchEnabled.value = it }, enabled = deploy); Text("启用文件监控") }
                    Row(verticalAlignment = Alignment.Top) { Checkbox(watchAll.value, { watchAll.value = it }, enabled = deploy); Text("监控所有本地固定磁盘") }
                    // The path field is hidden while "all fixed disks" is checked, but its text
                    // stays in watchPaths.
                    if (!watchAll.value) OutlinedTextField(watchPaths.value, { watchPaths.value = it }, Modifier.fillMaxWidth(), label = { Text("监控路径") })
                    Button({ saveEnterpriseWatch(scope, root, cafe, account, busy, error, data, page, watchEnabled, watchAll, watchPaths) }, enabled = deploy && !busy.value) { Text("保存监控设置") }
                    if (!deploy) Text("需要企业的远控和部署权限才能修改")
                }
                11 -> {
                    Text("一个源目录分发到多台电脑；不会传播删除，本地修改保留冲突副本。不需要保持远程桌面连接。")
                    for (rule in jsonRows(data.value.optJSONArray("rules"))) NBCard(rule.optString("name")) {
                        // When "progress" is absent, the text falls back to a zero-count string
                        // instead of an empty one.
                        EnterpriseValue("状态", rule.opt("status")); EnterpriseValue("进度", rule.optString("progress", "文件 0/0，字节 0/0"))
                        EnterpriseValue("冲突", rule.optInt("conflicts"))
                        if (deploy) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Start and pause send an empty JSON object to a path built from the
                            // rule's numeric id.
                            OutlinedButton({ enterpriseAction(scope, busy, "/rules/${rule.optLong("id")}/start", JSONObject(), account, root, cafe, error, data, page, watchEnabled, watchAll, watchPaths) }, enabled = !busy.value) { Text("启动") }
                            OutlinedButton({ enterpriseAction(scope, busy, "/rules/${rule.optLong("id")}/pause", JSONObject(), account, root, cafe, error, data, page, watchEnabled, watchAll, watchPaths) }, enabled = !busy.value) { Text("暂停") }
                            // Edit mode copies the rule, its interval included, into the form fields.
                            // Targets are keyed by target_device_id, so if an id repeats, the later
                            // path wins.
                            OutlinedButton({ editing.value = rule; ruleName.value = rule.optString("name"); source.value = rule.optString("source_path"); interval.value = rule.optInt("interval_seconds", 300).toString(); val t = mutableMapOf<Long, String>(); val tr = rule.optJSONArray("targets"); for (i in 0 until (tr?.length() ?: 0)) { val item = tr!!.getJSONObject(i); t[item.optLong("target_device_id")] = item.optString("target_path") }; targets.value = t }, enabled = !busy.value) { Text("编辑") }
                            // Delete only stores the rule in deleteRule; no request is sent from
                            // this line.
                            OutlinedButton({ deleteRule.value = rule }, enabled = !busy.value) { Text("删除") }
                        }
                    }
                    // The heading and the save method both depend on editing.value, where null
                    // means a new rule.
                    Text(if (editing.value == null) "新建目录同步" else "编辑目录同步")
                    OutlinedTextField(ruleName.value, { ruleName.value = it }, Modifier.fillMaxWidth(), label = { Text("名称") })
                    Text("源电脑：" + device.optString("name").ifEmpty { device.optString("device_id") })
                    OutlinedTextField(source.value, { source.value = it }, Modifier.fillMaxWidth(), label = { Text("源目录") })
                    OutlinedTextField(interval.value, { interval.value = it }, Modifier.fillMaxWidth(), label = { Text("同步间隔") })
                    // Target devices are the cafe's devices that have a positive id other than the
                    // source device. For example, with ids 3, 5 and 0 and a source id of 5, only
                    // device 3 gets a path field.
                    val targetDevices = jsonRows(cafe.optJSONArray("devices")).filter { it.optLong("id") > 0 && it.optLong("id") != device.optLong("id") }
                    // Each edit replaces the state with a changed copy of the map rather than
                    // mutating the map it holds.
                    for (item in targetDevices) OutlinedTextField(targets.value[item.optLong("id")].orEmpty(), { targets.value = targets.value.toMutableMap().apply { this[item.optLong("id")] = it } }, Modifier.fillMaxWidth(), label = { Text(item.optString("name")) })
                    Button({
                        // A source directory made only of whitespace counts as empty and stops the
                        // save before any request is built.
                        if (source.value.trim().isEmpty()) { error.value = "请填写源目录"; return@Button }
                        // Devices whose trimmed path is blank are dropped. Entries for ids outside
                        // targetDevices are never read, so a stored path for the source device is
                        // ignored.
                        val target = targetDevices.mapNotNull { item -> val t = targets.value[item.optLong("id")].orEmpty().trim(); if (t.isEmpty()) null else JSONObject().put("device_id", item.optLong("id")).put("path", t) }
                        if (target.isEmpty()) { error.value = "至少填写一台目标电脑和目标目录"; return@Button }
                        // A new rule is sent with POST to /rules and an edited one with PUT to
                        // /rules/{id}. The interval falls back to 300 when the text is not an
                        // integer, so "60" sends 60 and "1m" sends 300. Targets are written as
                        // device_id/path pairs, while edit mode reads
                        // target_device_id/target_path.
                        enterpriseAction(scope, busy, if (editing.value == null) "/rules" else "/rules/${editing.value!!.optLong("id")}", JSONObject().put("version", 0).put("config", JSONObject().put("name", ruleName.value).put("source_device_id", device.optLong("id")).put("source_path", source.value.trim()).put("interval_seconds", interval.value.toIntOrNull() ?: 300).put("targets", org.json.JSONArray(target))), account, root, cafe, error, data, page, watchEnabled, watchAll, watchPaths, if (editing.value == null) "POST" else "PUT")
                        // The form is reset right after enterpriseAction is called, which returns
                        // the heading to "new" mode; interval.value is left unchanged.
                        editing.value = null; ruleName.value = ""; source.value = ""; targets.value = emptyMap()
                    }, enabled = deploy && !busy.value) { Text("保存") }
                    // Cancel clears the same fields as a save does, without sending anything.
                    if (editing.value != null) TextButton({ editing.value = null; ruleName.value = ""; source.value = ""; targets.value = emptyMap() }) { Text("取消编辑") }
                }
                12 -> {
                    Text("自动升级默认关闭，开启后 Windows 在满足权限和空闲条件时自行检查安装。")
                    Text(if (data.value.optBoolean("supported")) "被控端支持自动升级" else "被控端尚未报告支持，需要配套 Windows 版本")
                    // The upgrade check is sent as an "upgrade.check" operation with enabled set
                    // to true.
                    Button({ enterpriseAction(scope, busy, "/operations", JSONObject().put("type", "upgrade.check").put("enabled", true).put("manifest_url", ""), account, root, cafe, error, data, page, watchEnabled, watchAll, watchPaths) }, enabled = deploy && !busy.value) { Text("检查升级") }
                    // data.value.opt returns null for missing keys, so an absent state shows
                    // "unknown" and an absent error code shows 0.
                    EnterpriseValue("状态", data.value.opt("state") ?: "unknown")
                    EnterpriseValue("错误码", data.value.opt("error_code") ?: 0)
                }
                13 -> {
                    Text("详细采集默认关闭；启用后采集进程、服务、网络、启动项和模块等维护信息。基础硬件与负载不受此开关影响。")
                    // The request carries the negation of the current detail_enabled. A missing
                    // flag reads as false, so the first press sends true, and the label is based
                    // on the same flag.
                    Button({ enterpriseAction(scope, busy, "/operations", JSONObject().put("type", "collectors.configure").put("detail_enabled", !data.value.optBoolean("detail_enabled")), account, root, cafe, error, data, page, watchEnabled, watchAll, watchPaths) }, enabled = deploy && !busy.value) { Text(if (!data.value.optBoolean("detail_enabled")) "启用详细采集" else "停用详细采集") }
                }
                14 -> {
                    Text("最近 120 次负荷采样，按采集时间倒序展示；未知指标不当作零值。")
                    EnterpriseValue("负荷历史", data.value.opt("samples"))
                }
                else -> {
                    // A missing "stale" defaults to true, so a response without it still shows the
                    // warning. An offline device shows the warning even when the snapshot is
                    // fresh.
                    if (data.value.optBoolean("stale", true) || !device.optBoolean("online")) Text("快照已过时或设备离线，以下为历史采集结果", color = NB.red)
                    val snapshot = data.value.optJSONObject("snapshot")
                    if (snapshot == null) Text("尚未收到维护快照，请确认 Windows 被控端已升级并在线。") else {
                        // Snapshot sections shown on each overview page, indexed by page
                        val sections = listOf(
                            listOf("status", "metrics", "os", "security", "coverage", "errors"),
                            listOf("hardware"),
                            listOf("hardware", "metrics"),
                            listOf("processes"),
                            listOf("services"),
                            listOf("connections"),
                            listOf("startup_items", "injection_items", "modules"),
                            listOf("event_logs"),
                        )
                        // For page 3 this renders only the snapshot's "processes" value, labelled
                        // through enterpriseLabel.
                        for (field in sections[page.value]) EnterpriseValue(enterpriseLabel(field), snapshot.opt(field))
                    }
                }
            }
        }
    }
}
