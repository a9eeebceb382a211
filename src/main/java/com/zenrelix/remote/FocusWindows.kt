/*
 * Compose widgets for the remote session's focus mode, where the session shows one window instead
 * of the whole desktop. WindowPicker asks the session for the window list each time it opens and
 * shows it as a bottom sheet. Tapping a row calls setFocusWindow, and tapping the exit button
 * calls exitFocus; either tap also closes the sheet. FocusChip reads the same session state and
 * shows the focused window with a close button. In that state, focusId of 0L means no window is
 * focused (the whole desktop).
 */
package com.zenrelix.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 专注模式的 Compose 小件：程序选择器（底部弹层）+ 专注条。

// 选一个程序：底部弹出可滚动列表，显示取到的窗口。点一个 → 对它专注；专注中时提供
// 「退出专注」回到整个桌面。
@Composable
fun WindowPicker(session: RemoteSession, onDismiss: () -> Unit) {
    // LaunchedEffect(Unit) runs when the picker enters composition, so the list is fetched again
    // on every opening, not just the first.
    LaunchedEffect(Unit) { session.requestWindowList() }   // 每次打开都重拉一次列表
    // The dimmed full-screen backdrop closes the picker when tapped outside the sheet.
    Box(Modifier.fillMaxSize().background(Color(0xAA000000)).clickable { onDismiss() },
        contentAlignment = Alignment.BottomCenter) {
        Column(Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(Color(0xFF1C1C1E))
            .clickable(enabled = false) { }
            .padding(horizontal = 14.dp, vertical = 12.dp)) {

            // 标题行：左「专注模式」+ 加载圈 + 刷新
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("专注模式 · 选择一个程序", color = Color.White, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // The spinner sits beside the title while a request is in flight, and the previous
                // list stays visible underneath.
                if (session.windowsLoading) {
                    CircularProgressIndicator(Modifier.size(16.dp),
                        color = Color(0xFF66E0FF), strokeWidth = 2.dp)
                    Spacer(Modifier.size(10.dp))
                }
                Box(Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable { session.requestWindowList() }
                    .padding(horizontal = 10.dp, vertical = 5.dp)) {
                    Text("刷新", color = Color(0xFF66E0FF), fontSize = 13.sp)
                }
            }

            // The exit entry appears only while a window is focused, because a focusId of 0
            // already means the whole desktop.
            if (session.focusId != 0L) {
                Spacer(Modifier.size(10.dp))
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF3A3A3C))
                    .clickable { session.exitFocus(); onDismiss() }
                    .padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center) {
                    Text("退出专注，回到整个桌面", color = Color.White, fontSize = 14.sp)
                }
            }

            // When capWgc is false, a warning explains that full-screen cropping is used, so
            // covering windows show up in the picture.
            if (!session.capWgc) {
                Spacer(Modifier.size(8.dp))
                Text("该机器系统较旧，不支持窗口捕获，将改用整屏裁剪：目标窗口被其他窗口遮挡时会拍到遮挡的内容。",
                    color = Color(0xFFFFC46B), fontSize = 12.sp)
            }
            Spacer(Modifier.size(10.dp))

            // Checking windowsLoading keeps the "no window list" notice from appearing during a
            // fetch that may still fill the list.
            if (session.windows.isEmpty() && !session.windowsLoading) {
                Text("没有取到窗口列表", color = Color(0xFF9A9AA0), fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 18.dp))
            }
            // With fill = false the list only takes the height its rows need, up to 320dp, and
            // scrolls beyond that.
            Column(Modifier.weight(1f, fill = false).heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (w in session.windows) {
                    // A row is highlighted when its id equals focusId.
                    WindowRow(w, selected = (w.id == session.focusId)) {
                        // The focus change is requested before the sheet closes.
                        session.setFocusWindow(w.id); onDismiss()
                    }
                }
            }
            Spacer(Modifier.size(6.dp))
        }
    }
}

// 列表里一行：标题（主）+ exe/尺寸/最小化（副）+ 当前前台标。
@Composable
private fun WindowRow(w: RemoteWindow, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .background(if (selected) Color(0xFF23405F) else Color(0xFF2A2A2C))
        .clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(w.title.ifEmpty { "(无标题)" }, color = Color.White, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The secondary line joins only the parts that exist, with " · " placed only between
            // them. For example, exe "app.exe", size 800x600 and minimized gives "app.exe ·
            // 800x600 · 已最小化". No exe, width 0 and minimized gives just "已最小化".
            val sub = buildString {
                if (w.exe.isNotEmpty()) append(w.exe)
                // The size is shown only when both width and height are positive, so a zero-sized
                // window adds nothing.
                if (w.w > 0 && w.h > 0) { if (isNotEmpty()) append(" · "); append("${w.w}x${w.h}") }
                if (w.min) { if (isNotEmpty()) append(" · "); append("已最小化") }
            }
            // An empty secondary string means no second line at all, so the row is a single line
            // high.
            if (sub.isNotEmpty())
                Text(sub, color = Color(0xFF9A9AA0), fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The "前台" badge marks the window the session reports as foreground.
        if (w.fg) Text("前台", color = Color(0xFF66E0FF), fontSize = 11.sp)
    }
}

// 专注条：当前专注的窗口名 + 最小化/裁剪状态 + 退出按钮；专注态才显示。
@Composable
fun FocusChip(session: RemoteSession, modifier: Modifier = Modifier) {
    // With no focused window the chip emits nothing and takes no space.
    if (session.focusId == 0L) return   // 整个桌面：不显示
    // Only "minimized" and "cropped" add a suffix, and any other focusState leaves the label
    // unchanged.
    val state = when (session.focusState) {
        "minimized" -> " · 已最小化，画面暂停"
        "cropped"   -> " · 裁剪模式"
        else        -> ""
    }
    Row(modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(Color(0xE62D6CDF))
        .padding(start = 12.dp, top = 5.dp, end = 4.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // An empty focusTitle falls back to "窗口". Using weight with fill = false lets a long title
        // shrink with an ellipsis, so the close button stays on screen.
        Text("专注：" + session.focusTitle.ifEmpty { "窗口" } + state, color = Color.White, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false))
        // 右侧 × = 退出专注（回到整个桌面）。
        Box(Modifier.padding(start = 6.dp).size(24.dp).clip(RoundedCornerShape(12.dp))
            .clickable { session.exitFocus() },
            contentAlignment = Alignment.Center) {
            Text("✕", color = Color.White, fontSize = 13.sp)
        }
    }
}
