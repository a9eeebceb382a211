package com.zenrelix.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The background alpha is replaced with 0.5, whatever alpha the caller's bg carries.
 */
@Composable
private fun Cap(
    label: String,
    modifier: Modifier = Modifier,
    bg: Color = Color(0xFF2E2E30),
    onClick: () -> Unit
) = Box(
    modifier = modifier
        .padding(1.5.dp)
        .height(34.dp)
        .clip(RoundedCornerShape(5.dp))
        .background(bg.copy(alpha = 0.5f))
        .clickable(onClick = onClick),
    contentAlignment = Alignment.Center
) {
    Text(
        label,
        color = Color.White,
        fontSize = 13.sp
    )
}

// Maps a key label to its Windows virtual-key code: letters to their uppercase code,
// digits to their own code, named keys to their VK value, anything else to 0.
private fun vkFor(lbl: String): Int {
    if (lbl.length == 1) {
        val c = lbl[0].lowercaseChar()
        // Lowercasing first sends "q" and "Q" to the same uppercase code, e.g. 0x51.
        if (c in 'a'..'z') return 'A'.code + (c.code - 'a'.code)
        // Digits keep their own character code, so "7" gives 0x37.
        if (c in '0'..'9') return '0'.code + (c - '0')
    }
    // Only exact lowercase names match here; "Tab" or "Enter" fall through to 0.
    return when (lbl) {
        "tab" -> 0x09
        "enter" -> 0x0D
        "esc" -> 0x1B
        "backspace" -> 0x08
        "space" -> 0x20
        "left" -> 0x25
        "up" -> 0x26
        "right" -> 0x27
        "down" -> 0x28
        else -> 0
    }
}

/**
 * The icon shows no text, so the label reaches accessibility services only as the content
 * description.
 */
@Composable
private fun SymbolTool(
    symbol: AppSymbol,
    label: String,
    tint: Color = Color.White,
    onClick: () -> Unit
) = Box(
    modifier = Modifier
        .padding(3.dp)
        .size(40.dp)
        .clip(RoundedCornerShape(20.dp))
        .semantics { contentDescription = label }
        .clickable(onClick = onClick),
    contentAlignment = Alignment.Center
) {
    Symbol(symbol, tint, Modifier.size(21.dp))
}
