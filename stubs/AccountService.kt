/*
 * Stand-in for the HTTPS account service at https://signal.example/api/v1/…: accounts with password,
 * SMS-code and WeChat-QR login, the enterprises (cafés) and their PCs, connect intents and
 * approvals, help tickets, invites, colleagues and account deletion. Every answer comes from its own
 * state and the request; refusals are a non-2xx status with {"error": …}. Paths it does not know go
 * to `others` (EnterpriseStandIn, the enterprise workspace) once the bearer is checked, else 404.
 */
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class AccountService(private val others: (String, String, String?, JSONObject?) -> Pair<Int, Any>? = { _, _, _, _ -> null }) {
    class User(val id: Long, val username: String, val password: String, val phone: String,
               val name: String, var role: String, val appId: String)
    class Device(val id: Long, val sigId: String, val name: String, var online: Boolean,
                 val category: String, val password: String, val approver: String? = null)
    class Cafe(val id: Long, val name: String, val city: String, val devices: List<Device>)
    data class Grant(val grant: String, val appId: String, val pcId: String, val mode: String, val password: String)
    class Authz(val id: Long, val requester: User, val device: Device, val mode: String) {
        var status = "pending"; var grant: Grant? = null
    }
    class Ticket(val id: Long, val device: Device, val fault: String, val description: String,
                 var status: String, var claimer: User?)
    class Invite(val id: Long, val code: String, val inviter: User, val device: Device, val mode: String, val to: List<Long>) {
        var status = "pending"
    }
    private class Refusal(val code: Int, message: String) : Exception(message)

    val users = mutableListOf(
        User(1, "alice", "alice-pass", "13800000001", "林店长", "owner", "100000001"),
        User(2, "bob", "bob-pass", "13800000002", "王网管", "staff", "100000004"),
        User(3, "carol", "carol-pass", "13800000003", "陈收银", "staff", "100000005"))
    val cafes = listOf(
        Cafe(1, "星海网咖", "杭州", listOf(Device(11, "200000002", "前台01", true, "server", "pw-0002"),
            Device(12, "200000003", "收银台", true, "monitor", "pw-0003", approver = "bob"),
            Device(13, "200000009", "包间05", false, "pc", "pw-0009"))),
        Cafe(2, "云顶电竞馆", "上海", listOf(Device(21, "200000006", "A区-01", true, "pc", "pw-0006"),
            Device(22, "200000007", "A区-02", false, "pc", "pw-0007"))))
    val tickets = mutableListOf(
        Ticket(31, device("200000002")!!, "无法上网", "前台电脑打不开计费系统", "waiting", null),
        Ticket(32, device("200000006")!!, "游戏卡顿", "A区-01 打开游戏很卡", "claimed", users[0]))
    val grants = CopyOnWriteArrayList<Grant>()
    val authz = LinkedHashMap<Long, Authz>()
    val decisions = LinkedHashMap<Long, String>()
    val invites = CopyOnWriteArrayList<Invite>()
    val requests = CopyOnWriteArrayList<String>()
    val deletedUsers = CopyOnWriteArrayList<String>()
    private val bearers = HashMap<String, User>()
    private val signalTokens = HashMap<String, String>()
    private val smsCodes = HashMap<String, String>()
    private val wechat = HashMap<String, User?>()
    var lastQid = ""; private set
    private var nextId = 100L

    fun device(sigId: String) = cafes.flatMap { it.devices }.firstOrNull { it.sigId == sigId }
    fun onlineDevices() = cafes.flatMap { it.devices }.filter { it.online }
    fun ticket(id: Long) = tickets.first { it.id == id }
    val pendingIntents get() = synchronized(this) { authz.values.filter { it.status == "pending" } }
    @Synchronized fun smsCode(phone: String): String? = smsCodes[phone]
    @Synchronized fun signalTokenValid(appId: String, token: String) = token.isNotEmpty() && signalTokens[appId] == token
    @Synchronized fun setOnline(sigId: String, online: Boolean) { device(sigId)!!.online = online }

    /** The grant a call may use: issued to this app for this PC, with the PC's password. */
    @Synchronized fun grantFor(grant: String, appId: String, pcId: String, password: String, mode: String) =
        grants.firstOrNull { it.grant == grant && it.appId == appId && it.pcId == pcId && it.password == password &&
            (it.mode == "control" || mode == "view") }

    /** A login payload for username, as the login endpoint gives it. */
    @Synchronized fun login(username: String): JSONObject = payload(user(username))
    @Synchronized fun confirmWechat(qid: String, username: String) { check(qid in wechat); wechat[qid] = user(username) }
    @Synchronized fun expireWechat(qid: String) { wechat.remove(qid) }

    /** Decides a pending request: the app's own connect intent or another member's. */
    @Synchronized fun decide(authzId: Long, allow: Boolean) {
        val a = authz[authzId]?.takeIf { it.status == "pending" } ?: throw Refusal(409, "该申请已处理")
        a.status = if (allow) "approved" else "denied"; decisions[authzId] = a.status
        if (allow) a.grant = issue(a.requester, a.device, a.mode)
    }

    @Synchronized fun addRequest(fromUser: String, deviceId: String, mode: String = "control"): Long =
        (nextId++).also { authz[it] = Authz(it, user(fromUser), device(deviceId)!!, mode) }

    @Synchronized fun pushInvite(fromUser: String, toUser: String, deviceId: String, mode: String = "view"): Long =
        (nextId++).also { invites.add(Invite(it, newCode(), user(fromUser), device(deviceId)!!, mode, listOf(user(toUser).id))) }

    private fun user(name: String) = users.first { it.username == name }
    private fun token(prefix: String) = prefix + List(24) { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")
    private fun newCode(): String = Random.nextInt(100000, 1000000).toString().takeIf { c -> invites.none { it.code == c } } ?: newCode()
    private fun fail(code: Int, message: String): Nothing = throw Refusal(code, message)
    private fun cafeOf(d: Device) = cafes.first { d in it.devices }

    private fun payload(u: User): JSONObject {
        val bearer = token("bt-").also { bearers[it] = u }
        val secret = token("st-").also { signalTokens[u.appId] = it }
        return JSONObject().put("token", bearer)
            .put("account", JSONObject().put("id", u.id).put("name", u.name).put("role", u.role))
            .put("ctrl_identity", JSONObject().put("device_id", u.appId).put("token", secret).put("ws_url", "wss://signal.example/ws"))
    }

    private fun issue(u: User, d: Device, mode: String) = Grant(token("g-"), u.appId, d.sigId, mode, d.password).also { grants.add(it) }
    private fun identity(g: Grant) = JSONObject().put("status", "approved").put("grant", g.grant)
        .put("device_sig_id", g.pcId).put("device_password", g.password).put("mode", g.mode)

    @Synchronized fun handle(method: String, path: String, query: String?, body: JSONObject?, bearer: String): Pair<Int, Any> {
        requests.add("$method $path" + (query?.let { "?$it" } ?: ""))
        return try {
            answer("$method ${path.removePrefix("/api/v1/").trimEnd('/')}", query, body ?: JSONObject(), bearer)?.let { 200 to it }
                ?: others(method, path, query, body) ?: (404 to JSONObject().put("error", "接口不存在"))
        } catch (e: Refusal) {
            e.code to JSONObject().put("error", e.message)
        }
    }

    private fun answer(route: String, query: String?, b: JSONObject, bearer: String): Any? {
        fun on(pattern: String) = Regex(pattern).matchEntire(route)?.groupValues?.getOrNull(1)?.toLongOrNull()
        val param = { name: String -> query.orEmpty().split('&').map { it.split('=', limit = 2) }.firstOrNull { it[0] == name }?.getOrNull(1).orEmpty() }
        when (route) {
            "POST auth/login" -> return users.firstOrNull { it.username == b.optString("username") && it.password == b.optString("password") }
                ?.let(::payload) ?: fail(401, "用户名或密码错误")
            "POST auth/sms/send" -> {
                val phone = b.optString("phone")
                if (users.none { it.phone == phone }) fail(404, "该手机号未注册")
                smsCodes[phone] = Random.nextInt(100000, 1000000).toString()
                return JSONObject().put("sent", true).put("cooldown", 60)
            }
            "POST auth/sms/login" -> {
                val phone = b.optString("phone")
                if (smsCodes[phone] == null || smsCodes[phone] != b.optString("code")) fail(401, "验证码错误")
                smsCodes.remove(phone)
                return payload(users.first { it.phone == phone })
            }
            "POST auth/wechat/qr" -> {
                lastQid = token("q-"); wechat[lastQid] = null
                return JSONObject().put("qid", lastQid).put("url", "https://wechat.example/qr?qid=$lastQid")
            }
            "GET auth/wechat/poll" -> {
                val qid = param("qid")
                if (qid !in wechat) fail(404, "二维码已失效")
                val u = wechat[qid] ?: return JSONObject().put("status", "waiting")
                wechat.remove(qid)
                return payload(u).put("status", "confirmed")
            }
        }
        val me = bearers[bearer] ?: fail(401, "登录已过期，请重新登录")
        when (route) {
            "GET ctrl/cafes" -> return JSONArray(cafes.map { c ->
                JSONObject().put("id", c.id).put("name", c.name).put("city", c.city).put("perm_remote", true)
                    .put("devices", JSONArray(c.devices.map { d ->
                        JSONObject().put("id", d.id).put("device_id", d.sigId).put("name", d.name).put("online", d.online)
                            .put("category", d.category).put("version", "3.2.1")
                    }))
            })
            "GET ctrl/help-tickets" -> return JSONArray(tickets.filter { it.status != "closed" && (param("status").isEmpty() || it.status == param("status")) }.map {
                JSONObject().put("id", it.id).put("status", it.status).put("cafe_name", cafeOf(it.device).name)
                    .put("device_name", it.device.name).put("device_sig_id", it.device.sigId).put("fault_type", it.fault)
                    .put("description", it.description).put("claimer_name", it.claimer?.name ?: "")
            })
            "GET authz/pending" -> return JSONArray(authz.values.filter { it.status == "pending" && it.requester !== me }.map {
                JSONObject().put("id", it.id).put("cafe_name", cafeOf(it.device).name).put("device_name", it.device.name)
                    .put("requester_name", it.requester.name).put("mode", it.mode)
            })
            "POST ctrl/connect-intents" -> {
                val d = device(b.optString("device_id")) ?: fail(404, "设备不存在")
                val mode = b.optString("mode", "control")
                if (mode !in listOf("view", "control")) fail(400, "无效的连接模式")
                if (!d.online) fail(409, "设备不在线")
                if (d.approver == null || d.approver == me.username) return identity(issue(me, d, mode))
                val id = nextId++
                authz[id] = Authz(id, me, d, mode)
                return JSONObject().put("status", "pending").put("authz_id", id).put("approver_name", user(d.approver).name)
            }
            "GET ctrl/colleagues" -> {
                device(param("device_id")) ?: fail(404, "设备不存在")
                return JSONArray(users.filter { it !== me }.map { JSONObject().put("id", it.id).put("name", it.name).put("role", it.role) })
            }
            "POST ctrl/invites" -> {
                val d = device(b.optString("device_id")) ?: fail(404, "设备不存在")
                if (grants.none { it.appId == me.appId && it.pcId == d.sigId }) fail(403, "当前没有该设备的会话")
                val mode = b.optString("mode")
                if (mode !in listOf("view", "control")) fail(400, "无效的协助模式")
                val ids = b.optJSONArray("account_ids")?.let { a -> (0 until a.length()).map { a.getLong(it) } }.orEmpty()
                val invite = Invite(nextId++, newCode(), me, d, mode, ids).also { invites.add(it) }
                return JSONObject().put("id", invite.id).put("code", invite.code)
            }
            "GET ctrl/invites" -> return JSONArray(invites.filter { it.status == "pending" && me.id in it.to }.map {
                JSONObject().put("id", it.id).put("cafe_name", cafeOf(it.device).name).put("device_name", it.device.name)
                    .put("device_id", it.device.sigId).put("inviter_name", it.inviter.name).put("mode", it.mode)
            })
            "POST ctrl/invites/accept" -> {
                val invite = (if (b.has("invite_id")) invites.firstOrNull { it.id == b.optLong("invite_id") && me.id in it.to }
                    else invites.firstOrNull { it.code == b.optString("code") })?.takeIf { it.status == "pending" }
                    ?: fail(404, "邀请不存在或已失效")
                invite.status = "accepted"
                return identity(issue(me, invite.device, invite.mode))
            }
            "GET auth/account-deletion" -> return preview(me)
            "DELETE auth/account" -> {
                if (b.optString("confirmation") != "DELETE") fail(400, "请输入 DELETE 确认注销")
                val p = preview(me)
                val successor = b.optLong("successor_id")
                val heir = users.firstOrNull { it.id == successor && it !== me }
                if (p.getBoolean("requires_successor") != (heir != null) || successor != 0L && heir == null) fail(400, "请选择有效的继任者")
                if (b.optBoolean("delete_owned_tenant") != p.getBoolean("requires_tenant_delete_confirmation")) fail(400, "请确认是否删除企业")
                heir?.role = "owner"
                users.remove(me); deletedUsers.add(me.username)
                bearers.values.removeAll { it === me }; signalTokens.remove(me.appId)
                return JSONObject().put("deleted", true)
            }
        }
        on("GET authz/(\\d+)")?.let { id ->
            val a = authz[id]?.takeIf { it.requester === me } ?: fail(404, "授权申请不存在")
            return a.grant?.let(::identity) ?: JSONObject().put("status", a.status)
        }
        on("POST authz/(\\d+)/(approve|deny)")?.let { id ->
            if (authz[id]?.requester.let { it == null || it === me }) fail(404, "授权申请不存在")
            decide(id, route.endsWith("approve"))
            return JSONObject()
        }
        on("POST help-tickets/(\\d+)/claim")?.let { id ->
            val t = tickets.firstOrNull { it.id == id } ?: fail(404, "工单不存在")
            if (t.status != "waiting") fail(409, "工单已被接单")
            t.status = "claimed"; t.claimer = me
            return identity(issue(me, t.device, "control")).put("ticket_id", id)
        }
        on("POST help-tickets/(\\d+)/close")?.let { id ->
            val t = tickets.firstOrNull { it.id == id && it.status != "closed" } ?: fail(404, "工单不存在")
            if (t.claimer != null && t.claimer !== me) fail(403, "只能完成自己接的工单")
            t.status = "closed"
            return JSONObject()
        }
        on("POST ctrl/invites/(\\d+)/decline")?.let { id ->
            val invite = invites.firstOrNull { it.id == id && me.id in it.to && it.status == "pending" } ?: fail(404, "邀请不存在或已失效")
            invite.status = "declined"
            return JSONObject()
        }
        return null
    }

    private fun preview(me: User): JSONObject {
        val members = users.filter { it !== me }
        val owner = me.role == "owner"
        val otherOwners = members.count { it.role == "owner" }
        val needsHeir = owner && members.isNotEmpty() && otherOwners == 0
        return JSONObject().put("account_id", me.id).put("tenant_id", 1).put("role", me.role)
            .put("other_member_count", members.size).put("other_owner_count", otherOwners)
            .put("cafe_count", cafes.size).put("device_count", cafes.sumOf { it.devices.size })
            .put("requires_successor", needsHeir).put("requires_tenant_delete_confirmation", owner && members.isEmpty())
            .put("successors", JSONArray(if (needsHeir) members.map { JSONObject().put("id", it.id).put("name", it.name) } else emptyList()))
    }
}
