// Stand-in for the account service's enterprise workspace API (not the real service): it holds each PC's workspace data in memory and answers from it.
package stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves root + suffix, root = /api/v1/cafes/{cafe}/devices/{device}, as EnterpriseWorkspace sends
 * them: GET snapshot / changes / operations / watch / rules / upgrade / collectors / load, PUT watch,
 * POST rules, PUT and DELETE rules/{id}, POST rules/{id}/start|pause, POST operations.
 */
class EnterpriseStandIn {
    private val root = Regex("^/api/v1/cafes/(\\d+)/devices/(\\d+)(/.*)$")
    private val devices = HashMap<String, Workspace>()
    private var nextRule = 1L
    /** Rows per page of the changes and the operation log. */
    val pageSize = 20

    inner class Workspace(val cafe: Long, val device: Long) {
        var detail = false
        var stale = false
        var watch = JSONObject().put("enabled", false).put("all_fixed_disks", false).put("paths", JSONArray())
        val rules = LinkedHashMap<Long, JSONObject>()
        /** Newest first, as the app shows them. */
        val changes = ArrayList<JSONObject>()
        val events = ArrayList<JSONObject>()
        var agent = "1.7.2"
        val latest = "1.8.0"
        var autoUpgrade = false
        var upgradeState = "idle"
        var errorCode = 0
        val samples = JSONArray()

        init {
            for (day in 1..45) changes.add(JSONObject().put("date", LocalDate.of(2024, 5, 31).minusDays(day - 1L).toString())
                .put("path", "D:\\Games\\pc$device\\update$day.pak").put("kind", if (day % 3 == 0) "deleted" else "modified"))
            for (i in 0 until 12) samples.put(JSONObject().put("seq", 12 - i).put("cpu", (device * 7 + i * 5) % 100).put("memory", (device * 11 + i * 3) % 100))
        }

        fun log(type: String, detail: String) {
            events.add(0, JSONObject().put("id", events.size + 1).put("type", type).put("detail", detail))
        }

        fun snapshot(): JSONObject {
            val s = JSONObject()
                .put("status", JSONObject().put("agent_version", agent).put("device_id", device))
                .put("metrics", samples.getJSONObject(0))
                .put("os", JSONObject().put("name", "Windows 10").put("build", 19045))
                .put("security", JSONObject().put("firewall", true).put("defender", true))
                .put("coverage", JSONObject().put("detailed", detail))
                .put("errors", JSONArray())
                .put("hardware", JSONObject().put("cpu", "8 核").put("memory_gb", 16).put("disks", JSONArray().put("C:").put("D:")))
            // The detailed sections exist only while detailed collection is on.
            if (detail) s.put("processes", JSONArray().put(JSONObject().put("name", "explorer.exe").put("pid", 4000 + device)))
                .put("services", JSONArray().put(JSONObject().put("name", "Spooler").put("state", "running")))
                .put("connections", JSONArray().put(JSONObject().put("remote", "127.0.0.1:443").put("state", "ESTABLISHED")))
                .put("startup_items", JSONArray()).put("injection_items", JSONArray()).put("modules", JSONArray())
                .put("event_logs", JSONArray())
            return s
        }

        fun paged(list: List<JSONObject>, key: String, query: String?): JSONObject {
            val offset = query?.split('&')?.firstOrNull { it.startsWith("offset=") }?.substringAfter('=')?.toIntOrNull() ?: 0
            val end = minOf(list.size, offset + pageSize)
            return JSONObject().put(key, JSONArray(list.subList(minOf(offset, end), end)))
                .put("summary", JSONObject().put("total", list.size)).put("has_more", end < list.size)
                .put("coverage", JSONObject().put("watch_enabled", watch.optBoolean("enabled")))
        }
    }

    /** The workspace of one PC, made on first use. */
    @Synchronized
    fun workspace(cafe: Long, device: Long): Workspace = devices.getOrPut("$cafe/$device") { Workspace(cafe, device) }

    @Synchronized
    fun handle(method: String, path: String, query: String?, body: JSONObject?): Pair<Int, Any>? {
        val match = root.matchEntire(path) ?: return null
        val w = workspace(match.groupValues[1].toLong(), match.groupValues[2].toLong())
        val parts = match.groupValues[3].trim('/').split('/')
        return try {
            route(w, method, parts, query, body ?: JSONObject())
        } catch (e: IllegalArgumentException) {
            400 to err(e.message ?: "请求无效")
        }
    }

    private fun err(message: String) = JSONObject().put("error", message)

    private fun route(w: Workspace, method: String, parts: List<String>, query: String?, body: JSONObject): Pair<Int, Any> {
        val ruleId = parts.getOrNull(1)?.toLongOrNull()
        return when {
            method == "GET" && parts == listOf("snapshot") -> 200 to JSONObject().put("snapshot", w.snapshot()).put("stale", w.stale)
            method == "GET" && parts == listOf("changes") -> 200 to w.paged(w.changes, "items", query)
            method == "GET" && parts == listOf("operations") -> 200 to w.paged(w.events, "events", query)
            method == "GET" && parts == listOf("watch") -> 200 to JSONObject(w.watch.toString())
            method == "PUT" && parts == listOf("watch") -> {
                val paths = body.optJSONArray("paths") ?: throw IllegalArgumentException("缺少监控路径")
                require(body.has("enabled") && body.has("all_fixed_disks")) { "缺少监控开关" }
                w.watch = JSONObject().put("enabled", body.getBoolean("enabled")).put("all_fixed_disks", body.getBoolean("all_fixed_disks")).put("paths", paths)
                w.log("watch.configure", if (body.getBoolean("all_fixed_disks")) "所有固定磁盘" else paths.join(";"))
                200 to JSONObject(w.watch.toString())
            }
            method == "GET" && parts == listOf("rules") -> 200 to JSONObject().put("rules", JSONArray(w.rules.values.toList()))
            method == "POST" && parts == listOf("rules") -> {
                val rule = JSONObject().put("id", nextRule++).put("status", "running").put("progress", "文件 0/0，字节 0/0").put("conflicts", 0).put("version", 0)
                configure(w, rule, body)
                w.rules[rule.getLong("id")] = rule
                w.log("rule.create", rule.getString("name"))
                201 to rule
            }
            ruleId != null && parts.size in 2..3 && parts[0] == "rules" -> {
                val rule = w.rules[ruleId] ?: return 404 to err("同步规则不存在")
                when {
                    parts.size == 2 && method == "PUT" -> {
                        // Version 0 overwrites; any other version must match the stored one.
                        val version = body.optLong("version")
                        if (version != 0L && version != rule.getLong("version")) return 409 to err("同步规则已被修改")
                        configure(w, rule, body)
                        w.log("rule.update", rule.getString("name"))
                    }
                    parts.size == 2 && method == "DELETE" -> {
                        w.rules.remove(ruleId)
                        w.log("rule.delete", rule.getString("name"))
                        return 200 to JSONObject().put("deleted", true)
                    }
                    parts.size == 3 && method == "POST" && parts[2] in setOf("start", "pause") -> {
                        rule.put("status", if (parts[2] == "start") "running" else "paused").put("version", rule.getLong("version") + 1)
                        w.log("rule." + parts[2], rule.getString("name"))
                    }
                    else -> return 405 to err("方法不支持")
                }
                200 to rule
            }
            method == "POST" && parts == listOf("operations") -> operation(w, body)
            method == "GET" && parts == listOf("upgrade") -> 200 to JSONObject().put("supported", true).put("enabled", w.autoUpgrade)
                .put("version", w.agent).put("state", w.upgradeState).put("error_code", w.errorCode)
            method == "GET" && parts == listOf("collectors") -> 200 to JSONObject().put("detail_enabled", w.detail)
            method == "GET" && parts == listOf("load") -> 200 to JSONObject().put("samples", w.samples)
            else -> 404 to err("接口不存在")
        }
    }

    /** Takes name, source_device_id, source_path, interval_seconds and targets from body.config. */
    private fun configure(w: Workspace, rule: JSONObject, body: JSONObject) {
        val config = body.optJSONObject("config") ?: throw IllegalArgumentException("缺少规则配置")
        require(config.optLong("source_device_id") == w.device) { "源电脑不是本机" }
        val source = config.optString("source_path").trim()
        require(source.isNotEmpty()) { "请填写源目录" }
        val given = config.optJSONArray("targets") ?: JSONArray()
        val targets = JSONArray()
        for (i in 0 until given.length()) {
            val t = given.getJSONObject(i)
            require(t.optLong("device_id") > 0 && t.optLong("device_id") != w.device && t.optString("path").isNotBlank()) { "目标无效" }
            targets.put(JSONObject().put("target_device_id", t.getLong("device_id")).put("target_path", t.getString("path")))
        }
        require(targets.length() > 0) { "至少需要一台目标电脑" }
        rule.put("name", config.optString("name")).put("source_path", source).put("interval_seconds", config.optInt("interval_seconds", 300))
            .put("targets", targets).put("version", rule.getLong("version") + 1)
    }

    private fun operation(w: Workspace, body: JSONObject): Pair<Int, Any> {
        when (body.optString("type")) {
            "upgrade.check" -> {
                w.autoUpgrade = body.optBoolean("enabled")
                val older = (w.agent.split('.') zip w.latest.split('.')).map { it.first.toInt() - it.second.toInt() }.firstOrNull { it != 0 }?.let { it < 0 } ?: false
                w.upgradeState = if (older) "update_available " + w.latest else "up_to_date"
                w.log("upgrade.check", w.upgradeState)
            }
            "collectors.configure" -> {
                require(body.has("detail_enabled")) { "缺少 detail_enabled" }
                w.detail = body.getBoolean("detail_enabled")
                w.log("collectors.configure", "detail_enabled=" + w.detail)
            }
            else -> return 400 to err("未知操作")
        }
        return 202 to w.events[0]
    }
}
