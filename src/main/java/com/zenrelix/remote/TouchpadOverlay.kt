package com.zenrelix.remote

import androidx.compose.ui.graphics.Color

private const val VK_CTRL = 0x11
private const val VK_ALT = 0x12   // VK_MENU
private const val VK_SHIFT = 0x10

// Tint for a tool icon.
internal val ToolTint = Color(0xFFE6E6EA)
// "Active" tint — used when a sticky modifier (Ctrl/Alt) is armed.
private val ToolTintActive = Color(0xFFFFFFFF)
private val DangerTint = Color(0xFFFF6B6B)
private val ToolActiveBg = Color(0xFF2D6CDF)

// symbol -> (virtual-key, needs-shift).
private val symMap: Map<String, Pair<Int, Boolean>> = mapOf(
    "!" to (0x31 to true), "@" to (0x32 to true), "#" to (0x33 to true),
    "$" to (0x34 to true), "%" to (0x35 to true), "&" to (0x37 to true),
    "(" to (0x39 to true), ")" to (0x30 to true), "/" to (0xBF to false),
    "-" to (0xBD to false), "+" to (0xBB to true), ":" to (0xBA to true),
    ";" to (0xBA to false), "'" to (0xDE to false), "\"" to (0xDE to true),
    "," to (0xBC to false), "." to (0xBE to false), "_" to (0xBD to true),
    "=" to (0xBB to false), "?" to (0xBF to true),
)

// Edge-panning during drag: when the finger nears a screen edge the view
// drifts that way; otherwise it stays put. At zoom 1 or below the view is
// centered instead.
private fun edgePan(cur: Float, pan: Float, z: Float): Float {
    // Floor of 0.05 keeps the divide finite. Below zoom 1 the result goes negative to center the
    // content; z=0.5 gives -0.5.
    if (z <= 1.001f) return (1f - 1f / z.coerceAtLeast(0.05f)) / 2f
    val vis = 1f / z
    val zone = 0.22f * vis
    // Clamps pan so the view never passes the content's far edge.
    val maxP = (1f - vis).coerceAtLeast(0f)
    return when {
        // Shifts the view so the cursor sits one zone inside the edge. With z=2, pan=0.3 and
        // cur=0.35, zone is 0.11, so pan becomes 0.24.
        cur < pan + zone -> (cur - zone).coerceIn(0f, maxP)
        cur > pan + vis - zone -> (cur - vis + zone).coerceIn(0f, maxP)
        else -> pan.coerceIn(0f, maxP)
    }
}
