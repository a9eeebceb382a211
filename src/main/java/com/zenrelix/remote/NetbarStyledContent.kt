/*
 * Renders the Compose screen for a NetbarAccount. When the account is logged out it shows a banner
 * and login form; when logged in it shows a tab strip, an enterprise or ticket body, and dialogs
 * for connecting, remote approvals and colleague invites. NetbarStyledContent holds the
 * screen-level state (open workspace, tab, dismissed request ids) and reads the account's fields
 * during composition. The private helpers render the login form, cafes, devices and tickets, and
 * call back into the account for login, connect, ticket and approval actions. NBModal, NBKeyValue
 * and NBActionRow are public layout pieces reused here.
 */
package com.zenrelix.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/** Netbar main screen: login form, enterprise and ticket tabs, and pending request dialogs. */
@Composable
fun NetbarStyledContent(account: NetbarAccount, controller: RemoteController, deleteAccount: () -> Unit) {
    // Pairs a cafe with one of its devices. A non-null value composes EnterpriseWorkspace, and
    // that workspace's close callback sets it back to null.
    var workspace by remember { mutableStateOf<Pair<JSONObject, JSONObject>?>(null) }
    // 0 selects the enterprise body and anything else the ticket body; only 0 and 1 are ever
    // assigned.
    var tab by remember { mutableStateOf(0) }
    // Kept as a MutableState object rather than a delegate, so InviteCard can read and write the
    // same state while this screen owns it.
    val invitation = remember { mutableStateOf("") }
    // Set by the bell tap. It forces the approval dialog open even when every pending approval has
    // already been dismissed.
    var approvalsOpen by remember { mutableStateOf(false) }
    // Ids of approvals and invites the user has closed. One set serves both kinds, so a shared id
    // number hides both. Because it lives in remember, it is lost when this composable leaves
    // composition.
    var dismissed by remember { mutableStateOf(setOf<Long>()) }
    NetbarTheme {
        // EnterpriseWorkspace is composed ahead of the main column whenever a device has been
        // picked through a cafe's manage button.
        workspace?.let { value ->
            EnterpriseWorkspace(account, value.first, value.second) { workspace = null }
        }
        Column(Modifier.fillMaxSize().background(NB.background)) {
            // Logged-out users get only the banner and login form. The approval and invite dialogs
            // further down also check loggedIn, but the connecting modal does not.
            if (!account.loggedIn) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    NBBanner()
                    Column(Modifier.padding(14.dp)) {
                        NBLoginForm(account)
                    }
                }
            } else {
                // The tab strip scrolls horizontally so its labels and the bell stay reachable on
                // narrow screens.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).background(Color.White)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    NBChoice("我的企业", tab == 0) { tab = 0 }
                    // Counts tickets whose status is exactly "waiting". For example, three tickets
                    // with two waiting add "  2" to the tab label; with zero waiting, no number is
                    // shown.
                    val waiting = account.tickets.count { it.optString("status") == "waiting" }
                    NBChoice("工单${if (waiting > 0) "  $waiting" else ""}", tab == 1) {
                        // The refresh runs on every tap of the ticket tab, including when it is
                        // already selected.
                        account.refresh()
                        tab = 1
                    }
                    // Pushes the bell to the end of the strip.
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier.size(40.dp).clickable { approvalsOpen = true },
                        contentAlignment = Alignment.Center
                    ) {
                        Symbol(
                            AppSymbol.Bell,
                            NB.secondary,
                            Modifier.size(21.dp)
                        )
                        // The red dot appears whenever any approval exists, whether or not it has
                        // been dismissed.
                        if (account.approvals.isNotEmpty()) {
                            Box(
                                Modifier.align(
                                    Alignment.TopEnd
                                ).size(8.dp).background(NB.red, RoundedCornerShape(4.dp))
                            )
                        }
                    }
                }
                // weight(1f) gives the body all the height left below the tab strip, and that area
                // scrolls vertically on its own.
                Column(
                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    if (tab == 0) {
                        // A new InviteCard is constructed on every composition, and its Content
                        // runs with the card as receiver.
                        NBCard("加入同事的协助会话") { with(InviteCard(account, invitation)) { Content() } }
                        // The empty message only adds text; the cafe loop below still runs and
                        // draws nothing.
                        if (account.cafes.isEmpty()) {
                            Text(
                                "暂无分管的企业或设备",
                                Modifier.fillMaxWidth().padding(vertical = 30.dp),
                                color = NB.hint,
                                fontSize = 14.sp
                            )
                        }
                        BoxWithConstraints {
                            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                                // Each cafe's manage callback pairs the cafe with the chosen
                                // device JSON, which opens the workspace.
                                account.cafes.forEach { cafe ->
                                    NBCafe(cafe, account) { workspace = cafe to it }
                                }
                            }
                        }
                        // controller.status appears both in this card and at the bottom of the
                        // body.
                        NBCard("文件") { Text(controller.status) }
                        NBCard("账号") {
                            NBActionRow(AppSymbol.Person, "注销", NB.brand, deleteAccount)
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "求助工单",
                                Modifier.weight(1f),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // Calls the same account.refresh() that a tap on the ticket tab
                            // triggers.
                            NBGhost("刷新") { account.refresh() }
                        }
                        if (account.tickets.isEmpty()) {
                            Text(
                                "暂无待处理的求助",
                                Modifier.padding(vertical = 40.dp),
                                color = NB.hint,
                                fontSize = 14.sp
                            )
                        }
                        // Tickets are drawn in the order account.tickets holds them.
                        account.tickets.forEach { NBTicket(it, account) }
                    }
                    // The account status line appears under either tab, but only when it is
                    // non-empty.
                    if (account.status.isNotEmpty()) {
                        Text(account.status, color = NB.secondary, fontSize = 12.sp)
                    }
                    Text(controller.status, color = NB.hint, fontSize = 12.sp)
                }
            }
        }
        // NBModal is given no dismiss handler here, so this dialog stays up until
        // account.connecting becomes false.
        if (account.connecting) NBModal("正在连接") {
            Text(account.status, color = NB.secondary, fontSize = 14.sp)
        }
        // First approval or invite the user has not dismissed yet
        val approval = account.approvals.firstOrNull { it.optLong("id") !in dismissed }
        val invite = account.invites.firstOrNull { it.optLong("id") !in dismissed }
        // The approval dialog takes priority, so at most one of the two dialogs is shown. For
        // example, with one undismissed approval and one invite, the approval shows first; once
        // its id is in dismissed, the invite shows on the next composition.
        if (account.loggedIn && (approvalsOpen || approval != null)) {
            // When the dialog was opened from the bell and every approval is dismissed, this falls
            // back to the first approval. With no approvals at all, request is null and the dialog
            // shows only its title.
            val request = approval ?: account.approvals.firstOrNull()
            // Closing clears bell mode and records the id, so this approval does not reopen the
            // dialog by itself.
            NBModal("远程授权申请", {
                approvalsOpen = false
                if (request != null) dismissed = dismissed + request.optLong("id")
            }) {
                if (request != null) {
                    NBKeyValue("企业", request.optString("cafe_name"))
                    NBKeyValue("设备", request.optString("device_name"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Rejecting leaves approvalsOpen unchanged. A dialog opened from the bell
                        // therefore stays up and moves to the next undismissed approval, or back
                        // to the first one.
                        NBGhost("拒绝", enabled = !account.busy) {
                            account.approve(request.optLong("id"), false)
                            dismissed = dismissed + request.optLong("id")
                        }
                        NBButton("同意", Modifier.weight(1f), !account.busy) {
                            account.approve(request.optLong("id"), true)
                            dismissed = dismissed + request.optLong("id")
                            approvalsOpen = false
                        }
                    }
                }
            }
        } else if (account.loggedIn && invite != null) {
            // Accepting does not add the id to dismissed, so the invite dialog stays until
            // account.invites no longer holds it or the user closes it.
            NBModal("同事邀请协助", { dismissed = dismissed + invite.optLong("id") }) {
                NBKeyValue("企业", invite.optString("cafe_name"))
                NBButton("加入", Modifier.fillMaxWidth(), !account.busy) { account.acceptInvite(invite.optLong("id")) }
            }
        }
    }
}

@Composable
private fun NBLoginForm(account: NetbarAccount) {
    // 0 is password login and 1 is SMS-code login. Each field has its own state, so input survives
    // switching modes.
    var mode by remember { mutableStateOf(0) }
    var user by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    val context = LocalContext.current
    NBCard("登录") {
        Row(
            Modifier.fillMaxWidth().background(NB.input, RoundedCornerShape(10.dp))
                .border(1.dp, NB.border, RoundedCornerShape(10.dp)).padding(4.dp)
        ) {
            NBChoice("帐号密码", mode == 0, Modifier.weight(1f)) { mode = 0 }
            NBChoice("手机验证码", mode == 1, Modifier.weight(1f)) { mode = 1 }
        }
        if (mode == 0) {
            NBInput(user, { user = it }, "用户名 / 手机号", Modifier.fillMaxWidth())
            NBInput(pw, { pw = it }, "密码", Modifier.fillMaxWidth(), true)
            // Enabled only when the username is not blank and the password is non-empty. A
            // password of only spaces is therefore accepted, while a username of only spaces is
            // not.
            NBButton(
                if (account.busy) "登录中…" else "登  录",
                Modifier.fillMaxWidth(),
                !account.busy && user.isNotBlank() && pw.isNotEmpty()
            ) { account.login(user, pw) }
        } else {
            NBInput(phone, { phone = it }, "手机号", Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                NBInput(code, { code = it }, "验证码", Modifier.weight(1f))
                // The label shows the remaining cooldown, for example "42s" when smsCooldown is
                // 42. Sending needs exactly 11 characters of phone input and a cooldown of 0.
                NBGhost(
                    if (account.smsCooldown == 0) "获取验证码" else "${account.smsCooldown}s",
                    enabled = !account.busy && phone.length == 11 && account.smsCooldown == 0
                ) { account.sendSMS(phone) }
            }
            // SMS login needs the same 11-character phone check plus a non-blank code.
            NBButton(
                if (account.busy) "登录中…" else "登  录",
                Modifier.fillMaxWidth(),
                !account.busy && phone.length == 11 && code.isNotBlank()
            ) { account.smsLogin(phone, code) }
        }
        // In the login form the account status is shown in red.
        if (account.status.isNotEmpty()) Text(account.status, color = NB.red, fontSize = 13.sp)
        HorizontalDivider(color = NB.border)
        Text(
            "还没有账号？",
            Modifier.align(Alignment.CenterHorizontally),
            color = NB.secondary,
            fontSize = 13.sp
        )
        // The whole row is clickable and calls context.openRegister().
        Row(
            Modifier.fillMaxWidth().height(44.dp).background(
                NB.brand.copy(.08f),
                RoundedCornerShape(10.dp)
            ).border(1.dp, NB.brand.copy(.1f), RoundedCornerShape(10.dp))
                .clickable { context.openRegister() }.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Symbol(AppSymbol.Person, NB.brand, Modifier.size(18.dp))
            Spacer(Modifier.width(7.dp))
            Text(
                "注册账号",
                color = NB.brand,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.width(7.dp))
            Symbol(AppSymbol.Chevron, NB.brand, Modifier.size(12.dp))
        }
    }
}

@Composable
private fun NBCafe(
    cafe: JSONObject,
    account: NetbarAccount,
    modifier: Modifier = Modifier,
    manage: (JSONObject) -> Unit
) {
    // The device id keys the remember, so the offline toggle resets when this slot is given a cafe
    // with a different id.
    val id = cafe.optLong("id")
    var offlineOpen by remember(id) { mutableStateOf(false) }
    NBCard(
        cafe.optString("name") + cafe.optString("city").let { if (it.isEmpty()) "" else " · $it" },
        modifier
    ) {
        val devices = cafe.optJSONArray("devices")
        // Shown when the devices array is missing or has no entries.
        if (devices == null || devices.length() == 0) Text(
            "该企业暂无设备",
            color = NB.hint,
            fontSize = 13.sp
        )
        if (devices != null) {
            // Offline devices are hidden until offlineOpen is true. Sorting descending on the
            // online flag puts online devices first, and the stable sort keeps JSON order within
            // each group.
            jsonRows(devices).filter {
                it.optBoolean("online") || offlineOpen
            }.sortedByDescending { it.optBoolean("online") }.forEach {
                // perm_remote defaults to true when the key is absent.
                val allowed = cafe.optBoolean("perm_remote", true)
                NBEnterpriseDevice(it, account, allowed)
                // The manage button needs both permission and a positive numeric id. optLong gives
                // 0 for a missing id, so such devices get no button.
                if (allowed && it.optLong("id") > 0) {
                    TextButton(onClick = { manage(it) }) { Text("管理") }
                }
            }
        }
        // Counts every offline device whether or not they are currently shown; the button toggles
        // them in and out of the list.
        val offline = jsonRows(devices).count { !it.optBoolean("online") }
        if (offline > 0) TextButton(onClick = { offlineOpen = !offlineOpen }) {
            Text("离线设备 $offline")
        }
    }
}

@Composable
private fun NBTicket(ticket: JSONObject, account: NetbarAccount) {
    // Any status other than "waiting" is treated as in progress.
    val waiting = ticket.optString("status") == "waiting"
    NBCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (waiting) "待接单" else "处理中",
                Modifier.background(
                    if (waiting) Color(0xFFFFF0E8) else Color(0xFFEAF3FF),
                    RoundedCornerShape(6.dp)
                ).padding(horizontal = 7.dp, vertical = 2.dp),
                color = if (waiting) Color(0xFFE0703A) else Color(0xFF2D6CDF),
                fontSize = 11.sp
            )
            Text(
                ticket.optString("cafe_name"),
                Modifier.weight(1f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // device_sig_id is shown when device_name is empty.
        Text(
            ticket.optString("device_name").ifEmpty { ticket.optString("device_sig_id") },
            color = NB.secondary,
            fontSize = 13.sp
        )
        // Empty parts are dropped before joining with a full-width colon. With only a description,
        // the description shows alone; with both fields empty, the text is empty.
        Text(
            listOf(
                ticket.optString("fault_type"),
                ticket.optString("description")
            ).filterNot { it.isEmpty() }.joinToString("："),
            color = NB.ink,
            fontSize = 13.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            NBButton(
                if (waiting) "接单并连接" else "继续连接",
                Modifier.weight(1f),
                !account.busy
            ) { TicketAction(waiting, account, ticket)() }
            // The finish button is offered only for tickets that are not waiting.
            if (!waiting) NBGhost("完成", enabled = !account.busy) { CloseTicketAction(account, ticket)() }
        }
    }
}

@Composable
fun NBActionRow(
    icon: AppSymbol,
    text: String,
    color: Color = NB.brand,
    onClick: () -> Unit
) = Row(
    Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable(onClick = onClick),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Symbol(icon, color, Modifier.size(21.dp))
    Text(text, Modifier.weight(1f), color = color, fontSize = 14.sp)
    Symbol(AppSymbol.Chevron, NB.hint, Modifier.size(13.dp))
}

@Composable
fun NBKeyValue(label: String, value: String) = Row(
    Modifier.padding(vertical = 3.dp),
    verticalAlignment = Alignment.Top
) {
    Text(label, Modifier.width(56.dp), color = NB.hint, fontSize = 13.sp)
    // An empty value is shown as a dash so the row keeps its height.
    Text(value.ifEmpty { "—" }, color = NB.ink, fontSize = 13.sp)
}

@Composable
fun NBModal(title: String, dismiss: () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) =
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth(.9f)
                .background(Color.White, RoundedCornerShape(16.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, color = NB.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }

@Composable
private fun NBEnterpriseDevice(
    device: JSONObject,
    account: NetbarAccount,
    allowed: Boolean
) {
    val online = device.optBoolean("online")
    val id = device.optString("device_id")
    val category = device.optString("category")
    // Any category other than "server" or "monitor", including a missing one, falls into the last
    // label.
    val type = when (category) {
        "server" -> "服务器"
        "monitor" -> "专用终端"
        else -> "办公电脑"
    }
    // For example, version "1.2" becomes " · v1.2"; an empty version adds nothing.
    val version = device.optString("version").let {
        if (it.isEmpty()) "" else " · v$it"
    }
    BoxWithConstraints(
        Modifier.fillMaxWidth().background(NB.input, RoundedCornerShape(10.dp))
            .border(1.dp, NB.border, RoundedCornerShape(10.dp)).padding(12.dp)
    ) {
        // Narrow cards stack the details above the action; wide cards put everything in one row
        if (maxWidth < 280.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Symbol(
                        if (category == "server") AppSymbol.Disk else AppSymbol.Display,
                        NB.brand,
                        Modifier.size(24.dp)
                    )
                    Text(
                        device.optString("name").ifEmpty { id },
                        Modifier.weight(1f),
                        color = if (online) NB.ink else NB.hint,
                        fontSize = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Text(type + version, color = NB.secondary, fontSize = 11.sp, maxLines = 2)
                Text(
                    id.chunked(3).joinToString(" "),
                    color = NB.hint,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
                // The narrow layout passes fillMaxWidth so the connect button spans the card.
                NBEnterpriseDeviceStatusAction(allowed, online, account, id, Modifier.fillMaxWidth())
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Symbol(
                    if (category == "server") AppSymbol.Disk else AppSymbol.Display,
                    NB.brand,
                    Modifier.size(28.dp)
                )
                // The online dot exists only in the wide layout; the narrow one signals online
                // only through text color.
                Box(
                    Modifier.size(9.dp).background(
                        if (online) NB.green else Color(0xFFCBD5E1),
                        RoundedCornerShape(5.dp)
                    )
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        device.optString("name").ifEmpty { id },
                        color = if (online) NB.ink else NB.hint,
                        fontSize = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(type + version, color = NB.secondary, fontSize = 11.sp, maxLines = 2)
                    Text(
                        id.chunked(3).joinToString(" "),
                        color = NB.hint,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                }
                NBEnterpriseDeviceStatusAction(allowed, online, account, id)
            }
        }
    }
}

@Composable
private fun NBEnterpriseDeviceStatusAction(
    allowed: Boolean,
    online: Boolean,
    account: NetbarAccount,
    id: String,
    modifier: Modifier = Modifier
) = if (!allowed) {
    Text("无权限", color = NB.hint, fontSize = 12.sp)
} else if (online) {
    NBButton(
        "连接",
        modifier.height(38.dp),
        !account.connecting
    ) { account.connect(id) }
} else {
    Text("离线", color = NB.hint, fontSize = 12.sp)
}
