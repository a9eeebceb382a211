/*
 * Holds a shared palette of opaque Compose colours: brand and blue accents, light surfaces, three
 * text tones, and green and red.
 */
package com.zenrelix.remote

import androidx.compose.ui.graphics.Color

object NB {
    val brand = Color(0xFF7C5CFF)
    val blue = Color(0xFF3F7CFF)
    val background = Color(0xFFFAFAFC)
    val input = Color(0xFFF8FAFC)
    val border = Color(0xFFE2E8F0)
    val ink = Color(0xFF1E293B)
    val secondary = Color(0xFF64748B)
    val hint = Color(0xFF94A3B8)
    val green = Color(0xFF10B981)
    val red = Color(0xFFEF4444)
}
