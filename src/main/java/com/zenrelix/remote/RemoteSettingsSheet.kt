/*
 * Shows a modal bottom sheet of remote-control settings for a RemoteSession. The pointer-mode and
 * display-mode rows read the session's current mode to place a check mark, and call the session's
 * change methods when tapped, so the mark follows session state on recomposition. The floating
 * mouse-buttons switch is owned by the caller through mouseButtons and toggleMouse, not by the
 * session. SettingsOption draws each tappable row.
 */
package com.zenrelix.remote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The sheet keeps no state of its own. dismiss handles both the sheet's own dismiss request (swipe
 * or outside tap) and the header's text button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteSettingsSheet(
    session: RemoteSession,
    mouseButtons: Boolean,
    toggleMouse: () -> Unit,
    invite: (() -> Unit)?,
    dismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = dismiss, containerColor = Color(0xFF1C1C1E), contentColor = Color.White, dragHandle = { BottomSheetDefaults.DragHandle() }) {
        // Capping the height at 580dp and then scrolling means that tall content scrolls inside
        // the sheet instead of stretching it.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 580.dp).verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("控制设置", Modifier.weight(1f), fontSize = 18.sp)
                TextButton(onClick = dismiss) { Text("完成", color = Color(0xFF79B9FF)) }
            }
            Text("操作方式", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
            SettingsOption(AppSymbol.Touchpad, "触控板", "单指移动鼠标，双指滚动", session.pointerMode == PointerMode.Touchpad) {
                session.changePointerMode(PointerMode.Touchpad)
            }
            SettingsOption(AppSymbol.Direct, "直接触控", "点按远程画面，长按右键或拖动", session.pointerMode == PointerMode.Direct) {
                session.changePointerMode(PointerMode.Direct)
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Symbol(AppSymbol.Touchpad, Color(0xFF79B9FF), Modifier.size(25.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text("悬浮鼠标按键", fontSize = 15.sp)
                    Text("左键、右键和滚动；长按移动位置", color = Color.Gray, fontSize = 12.sp)
                }
                // The new checked value is ignored and toggleMouse is called with no argument. The
                // switch only moves if the caller flips the mouseButtons it passes back in.
                Switch(checked = mouseButtons, onCheckedChange = { toggleMouse() }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF34C759), uncheckedTrackColor = Color(0xFF39393D)))
            }
            HorizontalDivider(color = Color(0xFF38383A))
            Text("画面显示", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
            // This builds one row per DisplayMode entry, in declaration order, titled by
            // mode.label. Entries other than Fit, Stretch and Native fall through to the else
            // subtitle.
            DisplayMode.entries.forEach { mode ->
                SettingsOption(
                    AppSymbol.Display,
                    mode.label,
                    when (mode) {
                        DisplayMode.Fit -> "完整显示远端桌面，保持画面比例"
                        DisplayMode.Stretch -> "使用全部显示区域"
                        DisplayMode.Native -> "按原始像素查看细节，可拖动浏览"
                        else -> "跟随电脑的系统缩放比例"
                    },
                    session.displayMode == mode,
                ) { session.changeDisplayMode(mode) }
            }
            // When invite is null, the invite row and its divider are not drawn at all.
            if (invite != null) {
                HorizontalDivider(color = Color(0xFF38383A))
                // selected is hard-coded false because this row is an action, not a choice, so it
                // never shows the check mark.
                SettingsOption(AppSymbol.Assist, "邀请同事协助", "邀请同事查看或控制当前设备", false) {
                    // The sheet is dismissed first, and only then does the invite callback run.
                    dismiss()
                    invite()
                }
            }
            // This adds trailing space below the last row inside the scrolling column.
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun SettingsOption(symbol: AppSymbol, title: String, subtitle: String, selected: Boolean, click: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = click).padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol(symbol, Color(0xFF79B9FF), Modifier.size(25.dp))
        // weight(1f) lets the text take the remaining width, which pins the check icon to the
        // trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = Color.White, fontSize = 15.sp)
            Text(subtitle, color = Color(0xFF98989E), fontSize = 12.sp)
        }
        if (selected) {
            Symbol(AppSymbol.Check, Color(0xFF79B9FF), Modifier.size(21.dp))
        }
    }
}
