package com.zenrelix.remote

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

// Windows 虚拟键码
private const val VK_BACK = 0x08
private const val VK_TAB = 0x09
private const val VK_RETURN = 0x0D
private const val VK_ESCAPE = 0x1B
private const val VK_PRIOR = 0x21
private const val VK_NEXT = 0x22
private const val VK_END = 0x23
private const val VK_HOME = 0x24
private const val VK_LEFT = 0x25
private const val VK_UP = 0x26
private const val VK_RIGHT = 0x27
private const val VK_DOWN = 0x28
private const val VK_DELETE = 0x2E

/**
 * 远控输入桥接：一个不可见的 [RemoteImeView] 承接软键盘的提交与原始按键，
 * 由它把打字内容转发给会话。
 *
 * [show] 控制是否弹出软键盘；视图尺寸仅 1dp。离开组合时清空拼写预览。
 */
@Composable
fun ImeBridge(
    session: RemoteSession,
    show: Boolean,
    viaClipboard: Boolean,
    onComposing: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // update runs again on every recomposition, so callbacks are rebound to the current session
    // and viaClipboard, and the show state is applied again each time.
    AndroidView(
        factory = { ctx -> RemoteImeView(ctx).apply { layoutParams = ViewGroup.LayoutParams(1, 1) } },
        modifier = Modifier.size(1.dp),
        update = { v ->
            v.onText = { s -> session.sendText(s, viaClipboard) }
            v.onVk = { vk, down -> session.sendKey(vk, down) }
            v.onComposing = onComposing
            v.onDismiss = onDismiss
            if (show) v.showKeyboard() else v.hideKeyboard()
        },
        onRelease = { it.hideKeyboard() },
    )
    // Keyed on Unit, this clears the composing preview once when the bridge leaves composition, so
    // no stale preview outlives the hidden keyboard.
    DisposableEffect(Unit) { onDispose { onComposing("") } }
}

/**
 * 拼写中预览条：显示未提交的拼写文本，让用户看见输入进度。空时不渲染。
 */
@Composable
fun ComposingBar(text: String, modifier: Modifier = Modifier) {
    if (text.isEmpty()) return
    Box(
        modifier
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xE6202024))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text("拼写中：$text", color = Color(0xFF9FD0FF), fontSize = 13.sp)
    }
}

/** 软件键码（AKEYCODE_*）到 Windows 虚拟键的常用映射；未映射的键码返回 0。 */
internal fun vkForKeyCode(code: Int): Int = when (code) {
    // Both the main Enter key (66) and the numeric keypad Enter (160) send VK_RETURN.
    66, 160 -> VK_RETURN   // ENTER
    67 -> VK_BACK          // DEL -> BACKSPACE
    61 -> VK_TAB           // TAB
    111 -> VK_ESCAPE       // ESCAPE
    112 -> VK_DELETE       // FORWARD_DEL -> DELETE
    21 -> VK_LEFT          // DPAD_LEFT
    19 -> VK_UP            // DPAD_UP
    22 -> VK_RIGHT         // DPAD_RIGHT
    20 -> VK_DOWN          // DPAD_DOWN
    92 -> VK_PRIOR         // PAGE_UP
    93 -> VK_NEXT          // PAGE_DOWN
    // MOVE_HOME and MOVE_END send plain Home and End, with no modifier key.
    122 -> VK_HOME         // MOVE_HOME
    123 -> VK_END          // MOVE_END
    else -> 0
}
