/*
 * Pointer input modes, each pairing a display title with a stored preference string; null or
 * unknown preferences map to Touchpad.
 */
package com.zenrelix.remote

enum class PointerMode(val title: String, val preference: String) {
    Touchpad("触控板", "touchpad"),
    Direct("直接触控", "direct");

    companion object {
        fun fromPreference(value: String?): PointerMode = entries.firstOrNull { it.preference == value } ?: Touchpad
    }
}
