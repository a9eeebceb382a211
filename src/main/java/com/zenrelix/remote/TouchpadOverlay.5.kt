package com.zenrelix.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

private val ToolTint = Color(0xFFE6E6EA)
private val ToolTintActive = Color(0xFFFFFFFF)
private val ToolActiveBg = Color(0xFF2D6CDF)

// char → (VK, needsShift) table.
private val symMap: Map<String, Pair<Int, Boolean>> = buildMap {
    val shiftDigits = arrayOf(')', '!', '@', '#', '$', '%', '^', '&', '*', '(')
    // shiftDigits is indexed by digit, following the US layout: '1' gives 0x31 alone and '!' gives
    // 0x31 with Shift.
    for (d in 0..9) { val vk = 0x30 + d; put(d.toString(), vk to false); put(shiftDigits[d].toString(), vk to true) }
    for (c in 'A'..'Z') {
        // A lowercase letter sends its key alone, and uppercase sends the same code with Shift:
        // 'a' gives 0x41, 'A' gives 0x41 plus Shift.
        val vk = 0x41 + (c - 'A'); put(c.lowercaseChar().toString(), vk to false); put(c.toString(), vk to true)
    }
    put("`", 0xC0 to false); put("~", 0xC0 to true)
    put("-", 0xBD to false); put("_", 0xBD to true)
    put("=", 0xBB to false); put("+", 0xBB to true)
    put("[", 0xDB to false); put("{", 0xDB to true)
    put("]", 0xDD to false); put("}", 0xDD to true)
    put("\\", 0xDC to false); put("|", 0xDC to true)
    put(";", 0xBA to false); put(":", 0xBA to true)
    put("'", 0xDE to false); put("\"", 0xDE to true)
    put(",", 0xBC to false); put("<", 0xBC to true)
    put(".", 0xBE to false); put(">", 0xBE to true)
    put("/", 0xBF to false); put("?", 0xBF to true)
    put(" ", 0x20 to false)
}

private fun sendVk(
    session: RemoteSession,
    ctrlHeld: MutableState<Boolean>,
    altHeld: MutableState<Boolean>,
    metaHeld: MutableState<Boolean>,
    shiftHeld: MutableState<Boolean>,
    vk: Int,
    forceShift: Boolean,
) {
    if (vk == 0) return  // 0 means no key
    val mods = buildList {
        if (ctrlHeld.value) add(0x11)
        if (altHeld.value) add(0x12)
        if (metaHeld.value) add(0x5B)  // left Windows key
        // Shift is added only once, even when it is both held and forced by the table.
        if (shiftHeld.value || forceShift) add(0x10)
    }
    mods.forEach { session.sendKey(it, true) }
    session.sendKey(vk, true); session.sendKey(vk, false)
    // Modifiers are released in reverse press order, so Ctrl+Shift+key ends with Shift up, then
    // Ctrl up.
    mods.asReversed().forEach { session.sendKey(it, false) }

    // Held modifiers are one-shot and are all cleared after a single key. forceShift is not
    // counted, so typing '!' leaves no modifier state behind.
    val anyModHeld = ctrlHeld.value || altHeld.value || shiftHeld.value || metaHeld.value
    if (anyModHeld) {
        ctrlHeld.value = false; altHeld.value = false; shiftHeld.value = false; metaHeld.value = false
    }
}

private fun tapChar(
    session: RemoteSession,
    ctrlHeld: MutableState<Boolean>,
    altHeld: MutableState<Boolean>,
    metaHeld: MutableState<Boolean>,
    shiftHeld: MutableState<Boolean>,
    label: String,
) {
    val entry = symMap[label]
    if (entry != null) {
        sendVk(session, ctrlHeld, altHeld, metaHeld, shiftHeld, entry.first, entry.second)
    } else {
        // Labels outside the table fall back to vkFor without forced Shift. If vkFor returns 0,
        // nothing is sent.
        sendVk(session, ctrlHeld, altHeld, metaHeld, shiftHeld, vkFor(label), false)
    }
}

@Composable
private fun Tool(icon: ToolIcon, active: Boolean, tint: Color? = null, onClick: () -> Unit) {
    val description = when (icon) {
        ToolIcon.Keyboard -> "键盘"
        ToolIcon.EndSession -> "断开连接"
        ToolIcon.FocusWindow -> if (active) "退出专注" else "专注窗口"
        ToolIcon.Monitor -> "显示器"
        else -> icon.name
    }
    Box(
        modifier = Modifier
            .padding(3.dp)
            .size(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .semantics { contentDescription = description }
            .background(if (active) ToolActiveBg else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // An explicit tint overrides both the active and the inactive tint.
        ToolGlyph(icon, tint ?: (if (active) ToolTintActive else ToolTint), Modifier.size(21.dp))
    }
}
