/*
 * Keeps an enterprise account session for a remote-control client: it signs in by password, SMS
 * code or a polled WeChat QR code, saves the login payload, and passes the returned controller
 * identity to RemoteController. Every server call goes through request, which runs OkHttp on the
 * IO dispatcher. A generation counter, raised on each accepted login and on logout, is captured by
 * each coroutine at launch and checked before it writes state, so results from an earlier session
 * are dropped. User actions run through operation, which admits one at a time via busy and shows
 * failures in status. Compose state fields expose session data, lists and progress to the UI.
 */
package com.zenrelix.remote

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The context is used only to build the credential store; the controller receives session
 * identities and connect and disconnect calls.
 */
class NetbarAccount(context: Context, private val controller: RemoteController) {
  private val store = NetbarCredentialStore(context)
  /**
   * The call timeout covers the whole exchange, including reading the body; a timeout throws and
   * callers report it through status.
   */
  private val http = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
  /**
   * SupervisorJob keeps one failing child from cancelling its siblings, and the Main dispatcher
   * keeps every state write on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Coroutines capture this at launch and discard their results once it has moved on.
   */
  private var generation = 0
  /**
   * An empty token means requests go out without an Authorization header.
   */
  private var bearer = ""
  private var connectionJob: Job? = null
  private var wechatJob: Job? = null
  private val base = "https://signal.example"

  var loggedIn by mutableStateOf(false)
    private set
  var busy by mutableStateOf(false)
    private set
  var connecting by mutableStateOf(false)
    private set
  var name by mutableStateOf("")
    private set
  var role by mutableStateOf("")
    private set
  var status by mutableStateOf("")
    private set
  var cafes by mutableStateOf<List<JSONObject>>(emptyList())
    private set
  var tickets by mutableStateOf<List<JSONObject>>(emptyList())
    private set
  var approvals by mutableStateOf<List<JSONObject>>(emptyList())
    private set
  var invites by mutableStateOf<List<JSONObject>>(emptyList())
    private set
  var colleagues by mutableStateOf<List<JSONObject>>(emptyList())
    private set
  var inviteCode by mutableStateOf("")
    private set
  var deletionPreview by mutableStateOf<JSONObject?>(null)
    private set
  var qrUrl by mutableStateOf("")
    private set
  /**
   * Seconds left before another code may be sent; sendSMS sets it to 60 and counts it down.
   */
  var smsCooldown by mutableStateOf(0)
    private set

  /**
   * A non-array value, such as an object body, gives an empty list, and non-object elements are
   * dropped: [{"a":1}, 2] yields one row.
   */
  private fun rows(value: Any?): List<JSONObject> =
    when (value) {
      is JSONArray -> (0 until value.length()).mapNotNull(value::optJSONObject)
      else -> emptyList()
    }

  /**
   * The generation and bearer are read before switching to IO, so the request carries the token of
   * the session that started it. Any method other than POST, PUT, PATCH or DELETE is sent as GET.
   */
  private suspend fun request(method: String, path: String, body: JSONObject? = null): Any {
    val sourceGeneration = generation
    val sourceBearer = bearer
    val result = withContext(Dispatchers.IO) {
      // The path is appended unencoded, so callers must encode query values themselves, as
      // loadColleagues does.
      val builder = Request.Builder().url(base + path)
      if (sourceBearer.isNotEmpty()) builder.header("Authorization", "Bearer $sourceBearer")
      val media = "application/json".toMediaType()
      // A body is built for every call but attached only for the four write methods; DELETE
      // carries one, which deleteAccount relies on.
      val payload = (body ?: JSONObject()).toString().toRequestBody(media)
      when (method) {
        "POST" -> builder.post(payload)
        "PUT" -> builder.put(payload)
        "PATCH" -> builder.patch(payload)
        "DELETE" -> builder.delete(payload)
      }
      http.newCall(builder.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
          // A JSON "error" field becomes the message; otherwise a fallback naming the status code
          // is used. A 403 with {"error":"x"} gives "x", while an HTML 502 gives the fallback with
          // 502. The message is cut to 256 characters.
          val failure = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
            .ifEmpty { "请求失败（${response.code}）" }
          throw IllegalStateException(failure.take(256))
        }
        // The tokener returns a JSONObject, a JSONArray or a primitive, so callers cast or pass
        // the result to rows; a blank body becomes an empty object.
        if (text.isBlank()) JSONObject() else JSONTokener(text).nextValue()
      }
    }
    // A response that arrives after the account changed belongs to the previous session.
    if (sourceGeneration != generation) throw CancellationException("账号已变化")
    return result
  }

  /**
   * Only /api/v1/ paths are allowed, and only while logged in; an array or primitive response is
   * rejected rather than returned.
   */
  suspend fun enterpriseRequest(method: String, path: String, body: JSONObject? = null): JSONObject {
    if (!loggedIn || !path.startsWith("/api/v1/")) throw IllegalStateException("请先登录企业账号")
    return request(method, path, body) as? JSONObject
      ?: throw IllegalStateException("服务器返回的企业数据格式不正确")
  }

  /**
   * A call made while another is busy is ignored without any message. Cancellation is rethrown so
   * it never reaches status. The generation checks keep a finished operation from touching a newer
   * session.
   */
  private fun operation(action: suspend () -> Unit) {
    if (busy) return
    val sourceGeneration = generation
    busy = true
    scope.launch {
      try {
        action()
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        if (sourceGeneration == generation) status = error.message.orEmpty()
      } finally {
        if (sourceGeneration == generation) busy = false
      }
    }
  }

  fun restore() {
    // The saved payload is reapplied without contacting the server; if it no longer parses or
    // validates, the store is cleared.
    val payload = store.load() ?: return
    runCatching { acceptLogin(JSONObject(payload)) }.onFailure { store.clear() }
  }

  private fun acceptLogin(j: JSONObject) {
    // Every check comes before any state changes, so a rejected payload leaves the current session
    // untouched.
    val identity = j.optJSONObject("ctrl_identity") ?: throw IllegalStateException("服务器未返回控制端身份")
    val token = j.optString("token")
    val device = identity.optString("device_id")
    val credential = identity.optString("token")
    if (token.isEmpty() || device.isEmpty() || credential.isEmpty()) throw IllegalArgumentException("登录身份不完整")
    val ws = identity.optString("ws_url").ifEmpty { "wss://signal.example/ws" }
    val uri = URI(ws)
    // Only the wss and https schemes on the two listed hosts pass; port and path are not checked.
    if (uri.scheme !in listOf("wss", "https") || uri.host !in listOf("signal.example", "signal-backup.example")) {
      throw IllegalArgumentException("服务器返回的信令地址无效")
    }
    // Raising the generation here also orphans the login operation that called this, whose finally
    // then skips clearing busy, so busy is cleared below instead.
    generation++
    bearer = token
    name = j.optJSONObject("account")?.optString("name").orEmpty()
    role = j.optJSONObject("account")?.optString("role").orEmpty()
    store.save(j.toString())
    loggedIn = true
    busy = false
    status = ""
    controller.configureNetbar(device, credential, ws.replaceFirst("wss://", "https://"))
    refresh()
  }

  fun login(username: String, password: String) = operation {
    val sourceGeneration = generation
    // A non-object response fails the cast, and operation shows that exception's message in
    // status.
    val response = request("POST", "/api/v1/auth/login", JSONObject().put("username", username).put("password", password).put("client", "ctrl")) as JSONObject
    if (sourceGeneration == generation) acceptLogin(response)
  }

  fun smsLogin(phone: String, code: String) = operation {
    val sourceGeneration = generation
    val response = request("POST", "/api/v1/auth/sms/login", JSONObject().put("phone", phone).put("code", code).put("client", "ctrl")) as JSONObject
    if (sourceGeneration == generation) acceptLogin(response)
  }

  fun sendSMS(phone: String) = operation {
    // An ignored call still passes through operation, so busy is set briefly.
    if (smsCooldown > 0) return@operation
    request("POST", "/api/v1/auth/sms/send", JSONObject().put("phone", phone).put("purpose", "login"))
    // The cooldown starts only after the send request succeeded.
    smsCooldown = 60
    status = "验证码已发送"
    val sourceGeneration = generation
    // The countdown ends at zero or when the session changes; logout also sets the cooldown to
    // zero.
    scope.launch {
      while (smsCooldown > 0 && sourceGeneration == generation) {
        delay(1000)
        smsCooldown--
      }
    }
  }

  fun wechatLogin() = operation {
    // Any earlier QR poll is stopped before a new code is requested.
    wechatJob?.cancel()
    val sourceGeneration = generation
    val response = request("POST", "/api/v1/auth/wechat/qr", JSONObject().put("purpose", "login").put("client", "ctrl")) as JSONObject
    qrUrl = response.optString("url")
    val qid = response.optString("qid")
    if (!qrUrl.startsWith("https://") || qid.isEmpty()) throw IllegalArgumentException("微信授权地址无效")
    // A failed poll or a rejected login ends the QR login with its message.
    wechatJob = scope.launch(CoroutineExceptionHandler { _, error ->
      if (sourceGeneration == generation) { qrUrl = ""; status = error.message.orEmpty() }
    }) {
      // Sixty polls two seconds apart give about two minutes before the timeout message.
      repeat(60) {
        if (sourceGeneration != generation) return@repeat
        delay(2000)
        val poll = request("GET", "/api/v1/auth/wechat/poll?qid=$qid") as JSONObject
        if (poll.optString("status") == "confirmed") {
          if (sourceGeneration == generation) acceptLogin(poll)
          return@launch
        }
      }
      if (sourceGeneration == generation) {
        qrUrl = ""
        status = "微信授权超时"
      }
    }
  }

  fun logout() {
    // Raising the generation first makes in-flight requests throw CancellationException and
    // silences their status and busy writes. The server is not contacted.
    generation++
    connectionJob?.cancel()
    wechatJob?.cancel()
    controller.disconnectNetbar()
    bearer = ""
    store.clear()
    loggedIn = false
    busy = false
    connecting = false
    cafes = emptyList()
    tickets = emptyList()
    approvals = emptyList()
    invites = emptyList()
    colleagues = emptyList()
    inviteCode = ""
    deletionPreview = null
    qrUrl = ""
    smsCooldown = 0
    status = ""
  }

  /**
   * This bypasses operation, so it neither checks nor sets busy, and each call launches its own
   * fetch.
   */
  fun refresh() {
    if (!loggedIn) return
    val sourceGeneration = generation
    scope.launch {
      try {
        // The four lists are fetched one after another and assigned together, so a failure in any
        // of them leaves all four unchanged.
        val loadedCafes = rows(request("GET", "/api/v1/ctrl/cafes"))
        val loadedTickets = rows(request("GET", "/api/v1/ctrl/help-tickets?status="))
        val loadedApprovals = rows(request("GET", "/api/v1/authz/pending"))
        val loadedInvites = rows(request("GET", "/api/v1/ctrl/invites"))
        // Results are discarded if the session changed or ended while the four requests ran.
        if (sourceGeneration == generation && loggedIn) {
          cafes = loadedCafes
          tickets = loadedTickets
          approvals = loadedApprovals
          invites = loadedInvites
        }
      } catch (error: Exception) {
        if (sourceGeneration == generation) status = error.message.orEmpty()
      }
    }
  }

  /**
   * The target falls back to the given device id when device_sig_id is empty;
   * NetbarProtocol.validGrant decides whether the grant is usable before the controller is told to
   * connect. A ticketID of 0 marks a session not tied to a help ticket.
   */
  private fun arm(identity: JSONObject, fallback: String, mode: String, ticketID: Long = 0L) {
    val grant = identity.optString("grant")
    val target = identity.optString("device_sig_id").ifEmpty { fallback }
    if (!NetbarProtocol.validGrant(identity, mode, fallback)) {
      throw IllegalArgumentException("服务器未返回有效的会话授权")
    }
    controller.connectAuthorized(target, identity.optString("device_password"), grant, mode, ticketID)
    connecting = false
    status = "正在连接设备…"
  }

  fun connect(device: String, mode: String = "control") {
    // Only one connection attempt runs at a time; a second call while connecting is ignored.
    if (!loggedIn || connecting) return
    val sourceGeneration = generation
    connecting = true
    status = "正在申请远程授权…"
    connectionJob = scope.launch {
      try {
        val intent = request("POST", "/api/v1/ctrl/connect-intents", JSONObject().put("device_id", device).put("mode", mode)) as JSONObject
        if (sourceGeneration != generation) return@launch
        if (intent.optString("status") == "approved") {
          arm(intent, device, mode)
          return@launch
        }
        // A pending intent must carry a positive authorization id, which is polled below.
        if (intent.optString("status") != "pending" || intent.optLong("authz_id") <= 0) throw IllegalArgumentException("授权状态无效")
        status = "等待 ${intent.optString("approver_name")} 审批…"
        // Poll the pending authorization every two seconds until it is decided.
        repeat(90) {
          delay(2000)
          val state = request("GET", "/api/v1/authz/${intent.optLong("authz_id")}") as JSONObject
          if (sourceGeneration != generation) return@launch
          when (state.optString("status")) {
            "approved" -> {
              arm(state, device, mode)
              return@launch
            }
            "denied", "timeout" -> throw IllegalStateException("授权被拒绝或已超时")
          }
        }
        throw IllegalStateException("等待授权超时")
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        if (sourceGeneration == generation) status = error.message.orEmpty()
      } finally {
        if (sourceGeneration == generation) connecting = false
      }
    }
  }

  /**
   * Cancelling lands in the job's rethrow branch, so the message set here stays; the job's finally
   * clears connecting too.
   */
  fun cancelConnect() {
    connectionJob?.cancel()
    connecting = false
    status = "已取消连接"
  }

  fun approve(id: Long, allow: Boolean) = operation {
    request("POST", "/api/v1/authz/$id/${if (allow) "approve" else "deny"}")
    // refresh launches its own coroutine and is not awaited, so busy clears before the lists
    // reload.
    refresh()
  }

  fun claimTicket(id: Long) = operation {
    val identity = request("POST", "/api/v1/help-tickets/$id/claim") as JSONObject
    // An empty fallback means the claim response itself must name the device through
    // device_sig_id.
    arm(identity, "", "control", id)
    refresh()
  }

  fun closeTicket(id: Long) = operation {
    request("POST", "/api/v1/help-tickets/$id/close")
    refresh()
  }

  fun loadColleagues(device: String) = operation {
    colleagues = rows(request("GET", "/api/v1/ctrl/colleagues?device_id=${URLEncoder.encode(device, "UTF-8")}"))
  }

  fun createInvite(device: String, mode: String, ids: List<Long>) = operation {
    val response = request("POST", "/api/v1/ctrl/invites", JSONObject().put("device_id", device).put("mode", mode).put("account_ids", JSONArray(ids))) as JSONObject
    inviteCode = response.optString("code")
    status = "邀请码：$inviteCode"
  }

  fun acceptInvite(id: Long = 0L, code: String = "") = operation {
    // A positive id selects the invite by id; otherwise the typed code is sent.
    val body = if (id > 0) JSONObject().put("invite_id", id) else JSONObject().put("code", code)
    val identity = request("POST", "/api/v1/ctrl/invites/accept", body) as JSONObject
    arm(identity, "", identity.optString("mode"), 0)
    // When a code was used, id is 0, so only rows whose id is missing or 0 are removed.
    invites = invites.filterNot { it.optLong("id") == id }
  }

  fun declineInvite(id: Long) = operation {
    request("POST", "/api/v1/ctrl/invites/$id/decline")
    invites = invites.filterNot { it.optLong("id") == id }
  }

  /**
   * Any push while logged in triggers a full refresh, whatever its type and data.
   */
  fun notify(type: String, data: JSONObject) {
    if (!loggedIn) return
    scope.launch {
      refresh()
    }
  }

  fun loadDeletionPreview() = operation {
    val preview = request("GET", "/api/v1/auth/account-deletion") as JSONObject
    // An invalid preview throws before assignment, so any previously loaded preview stays in
    // place.
    if (!NetbarProtocol.validDeletionPreview(preview)) throw IllegalArgumentException("未能确认账号删除影响，请重新加载")
    deletionPreview = preview
  }

  fun deleteAccount(successor: Long, deleteTenant: Boolean) = operation {
    val preview = deletionPreview ?: throw IllegalStateException("请先读取删除影响")
    // The chosen successor and tenant option must agree with the preview loaded earlier.
    if (!NetbarProtocol.validDeletionOptions(preview, successor, deleteTenant)) {
      throw IllegalArgumentException("账号删除选项无效，请重新读取影响")
    }
    val response = request("DELETE", "/api/v1/auth/account", JSONObject().put("confirmation", "DELETE").put("successor_id", successor).put("delete_owned_tenant", deleteTenant)) as JSONObject
    // Only a boolean true counts as confirmation; the string "true" or a missing field throws.
    if (response.opt("deleted") != true) throw IllegalArgumentException("未收到服务器删除确认")
    logout()
    // This is set after logout clears status, so the message survives the reset.
    status = "账号已删除"
  }

  /**
   * After the scope is cancelled, later launches on it never run; the controller is not
   * disconnected and the store is kept.
   */
  fun close() {
    connectionJob?.cancel()
    wechatJob?.cancel()
    scope.cancel()
  }
}

/** The objects of [value] in order; a null array gives an empty list and non-objects are dropped. */
fun jsonRows(value: JSONArray?): List<JSONObject> =
  if (value == null) emptyList() else (0 until value.length()).mapNotNull(value::optJSONObject)
