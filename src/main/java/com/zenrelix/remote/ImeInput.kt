/*
 * Bridges an Android soft keyboard to a remote session and shows the text that is still being
 * composed. ImeBridge hosts an invisible 1x1 RemoteImeView and forwards its committed text to
 * session.sendText and its virtual-key events to session.sendKey. It also shows or hides the
 * keyboard to match show. ComposingBar renders the composing string that ImeBridge reports through
 * onComposing. vkForKeyCode translates Android key codes into the Windows virtual-key codes
 * declared at the top.
 */
package com.zenrelix.remote

import android.view.KeyEvent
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
internal const val VK_BACK = 0x08
private const val VK_TAB = 0x09
internal const val VK_RETURN = 0x0D
private const val VK_ESCAPE = 0x1B
private const val VK_PRIOR = 0x21
private const val VK_NEXT = 0x22
private const val VK_END = 0x23
private const val VK_HOME = 0x24
private const val VK_LEFT = 0x25
private const val VK_UP = 0x26
private const val VK_RIGHT = 0x27
private const val VK_DOWN = 0x28
internal const val VK_DELETE = 0x2E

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
    // The update block runs again on every recomposition, so the callbacks always capture the
    // current session, viaClipboard and lambdas, and keyboard visibility is set again from show
    // each time.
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
    // Keyed on Unit, so it is set up once; passing an empty string makes ComposingBar stop
    // rendering.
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
    // Both the main Enter key and the numeric keypad Enter send VK_RETURN.
    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> VK_RETURN
    KeyEvent.KEYCODE_DEL -> VK_BACK  // DEL -> BACKSPACE
    KeyEvent.KEYCODE_TAB -> VK_TAB
    KeyEvent.KEYCODE_ESCAPE -> VK_ESCAPE
    // FORWARD_DEL is the key that deletes to the right of the cursor, so it maps to the Windows
    // Delete key rather than Backspace.
    KeyEvent.KEYCODE_FORWARD_DEL -> VK_DELETE
    KeyEvent.KEYCODE_DPAD_LEFT -> VK_LEFT
    KeyEvent.KEYCODE_DPAD_UP -> VK_UP
    KeyEvent.KEYCODE_DPAD_RIGHT -> VK_RIGHT
    KeyEvent.KEYCODE_DPAD_DOWN -> VK_DOWN
    // For example, KEYCODE_PAGE_UP yields VK_PRIOR (0x21), while a letter key matches no branch
    // and yields 0.
    KeyEvent.KEYCODE_PAGE_UP -> VK_PRIOR
    KeyEvent.KEYCODE_PAGE_DOWN -> VK_NEXT
    KeyEvent.KEYCODE_MOVE_HOME -> VK_HOME
    KeyEvent.KEYCODE_MOVE_END -> VK_END
    else -> 0
}
