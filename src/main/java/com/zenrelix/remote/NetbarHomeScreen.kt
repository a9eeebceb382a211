/*
 * Builds the signed-in home screen and the member invite dialog as Compose UI. While the account
 * is logged in, the home screen refreshes it on a fixed interval and opens any QR URL in an
 * outside viewer. Its delete action opens a confirmation dialog that shows the deletion impact,
 * lets the user pick a successor, and asks for the typed word DELETE. The invite dialog loads
 * colleagues for the session's peer and keeps a chosen mode and a set of selected colleague ids,
 * which both its body and its confirm button share.
 */
package com.zenrelix.remote

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The four remembered values hold the whole delete dialog state. The trailing lambda passes them
 * to OpenDeleteDialogAction, and the logout effect at the end resets them.
 */
@Composable
fun NetbarHomeScreen(account: NetbarAccount, controller: RemoteController) {
    val context = LocalContext.current
    val deleteOpen = remember { mutableStateOf(false) }
    // A successor of 0L means none is chosen, so the confirm button stays disabled while the
    // preview requires a successor.
    val successor = remember { mutableStateOf(0L) }
    val deleteTenant = remember { mutableStateOf(false) }
    val deletionConfirmation = remember { mutableStateOf("") }
    // Keyed on loggedIn, so the effect restarts on each login change. On login it refreshes at
    // once and then every 15,000 ms. On logout the restarted effect's loop condition is false and
    // it ends without refreshing.
    LaunchedEffect(account.loggedIn) {
        while (account.loggedIn) {
            account.refresh()
            delay(15_000L)
        }
    }
    // Runs again only when the URL changes, and an empty URL is skipped. runCatching swallows a
    // failed launch, such as no app handling the URI.
    LaunchedEffect(account.qrUrl) {
        if (account.qrUrl.isNotEmpty()) {
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(account.qrUrl))) }
        }
    }
    EnterpriseAdaptiveArea {
        NetbarStyledContent(account, controller) {
            // The value returned by OpenDeleteDialogAction is invoked right away inside the
            // lambda.
            OpenDeleteDialogAction(account, successor, deleteTenant, deletionConfirmation, deleteOpen)()
        }
    }
    if (deleteOpen.value) {
        AlertDialog(
            onDismissRequest = { deleteOpen.value = false },
            dismissButton = { TextButton(onClick = { deleteOpen.value = false }) { Text("取消") } },
            title = { Text("删除当前账号") },
            confirmButton = {
                // Deletion needs the typed confirmation, a loaded preview, a chosen successor where
                // the preview requires one and no running request
                TextButton(
                    onClick = { account.deleteAccount(successor.value, deleteTenant.value) },
                    enabled = deletionConfirmation.value == "DELETE" && account.deletionPreview != null && !account.busy &&
                        (account.deletionPreview?.optBoolean("requires_successor") != true || successor.value != 0L)
                ) { Text("确认删除") }
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val deletionPreview = account.deletionPreview
                    // A null preview means the impact has not loaded yet. The confirm button is
                    // disabled in this state.
                    if (deletionPreview == null) {
                        Text("正在读取账号删除影响，请稍候")
                    } else {
                        Text(
                            "此操作不可撤销。关联企业：" + deletionPreview.optInt("cafe_count") +
                                "，设备：" + deletionPreview.optInt("device_count") +
                                "，其他成员：" + deletionPreview.optInt("other_member_count")
                        )
                        // Entries that are not JSON objects are skipped. Picking an entry with id
                        // 42 sets successor to 42 and puts "✓ " before that name.
                        val successors = deletionPreview.optJSONArray("successors")
                        if (deletionPreview.optBoolean("requires_successor") && successors != null) {
                            for (i in 0 until successors.length()) {
                                val item = successors.optJSONObject(i) ?: continue
                                TextButton(onClick = { successor.value = item.optLong("id") }) {
                                    val marker = if (successor.value == item.optLong("id")) "✓ " else ""
                                    Text(marker + item.optString("name"))
                                }
                            }
                        }
                        // The checkbox only appears when the preview asks for it. Otherwise
                        // deleteTenant keeps its current value, which starts as false.
                        if (deletionPreview.optBoolean("requires_tenant_delete_confirmation")) {
                            Row {
                                Checkbox(deleteTenant.value, onCheckedChange = { deleteTenant.value = it })
                                Text("同时删除所属组织及关联数据")
                            }
                        }
                        OutlinedTextField(
                            value = deletionConfirmation.value,
                            onValueChange = { deletionConfirmation.value = it },
                            label = { Text("输入 DELETE 以确认") }
                        )
                    }
                    // Shown in both the loading and loaded states, below the rest of the content.
                    Text(account.status)
                }
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = Color.White,
            titleContentColor = NB.ink,
            textContentColor = NB.ink
        )
    }
    // Clears the typed confirmation, successor and tenant choice on logout. A later login then
    // cannot reuse the previous dialog input.
    LaunchedEffect(account.loggedIn) {
        if (!account.loggedIn) {
            deleteOpen.value = false; deletionConfirmation.value = ""; successor.value = 0L; deleteTenant.value = false
        }
    }

}

/**
 * Mode starts as "view" and the selection as an empty set of colleague ids. The same state holders
 * go to the confirm button and the body, so changes made in the body are what the confirm button
 * sees.
 */
@Composable
fun NetbarInviteView(account: NetbarAccount, session: RemoteSession, dismiss: () -> Unit) {
    val mode = remember { mutableStateOf("view") }
    val selected = remember { mutableStateOf(setOf<Long>()) }
    // The colleagues who may be invited are those who can reach this session's computer.
    LaunchedEffect(session.peerId) { account.loadColleagues(session.peerId) }
    NetbarTheme {
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { inviteConfirm(account, session, mode, selected) },
            dismissButton = { inviteDismiss(dismiss) },
            title = { Text("邀请成员") },
            text = { inviteBody(account, mode, selected) },
            shape = RoundedCornerShape(16.dp)
        )
    }
}

@Composable
private fun inviteConfirm(account: NetbarAccount, session: RemoteSession, mode: MutableState<String>, selected: MutableState<Set<Long>>) =
    InviteModeButton(account, session, mode, selected).Content()

@Composable
private fun inviteDismiss(dismiss: () -> Unit) = InviteDismissButton(dismiss).Content()

/** The invite mode, a checkbox per colleague, and the code once the invite is created. */
@Composable
private fun inviteBody(account: NetbarAccount, mode: MutableState<String>, selected: MutableState<Set<Long>>) =
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Row {
            // Each mode button's action writes mode, and its label object reads mode to render.
            TextButton(onClick = SetViewModeAction(mode)) { with(ViewModeLabel(mode)) { Content() } }
            TextButton(onClick = SetControlModeAction(mode)) { with(ControlModeLabel(mode)) { Content() } }
        }
        account.colleagues.forEach { user ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A box is checked when the colleague's id is in the selected set. The toggle gets
                // that colleague and the shared set.
                Checkbox(user.optLong("id") in selected.value, onCheckedChange = UserSelectionToggle(user, selected))
                Text(user.optString("name"))
            }
        }
        // The code line only appears once inviteCode is non-empty.
        if (account.inviteCode.isNotEmpty()) Text("邀请码：${account.inviteCode}", color = NB.brand, fontSize = 18.sp)
    }
