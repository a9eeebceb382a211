/*
 * Appends console output chunks in sequence order as plain text, removing ANSI escape sequences
 * and control characters. It trims the text once it grows too large. The escape field carries
 * parser state across calls, so a sequence split between two chunks is still removed.
 */
package com.zenrelix.remote

class ConsoleTranscript {
    var text = ""
        private set

    private var sequence = 0L
    private var escape = 0

    fun append(next: Long, chunk: String): Boolean {
        // A repeated or older sequence number is accepted as a no-op. A gap, or a chunk over 16384
        // UTF-8 bytes, returns false without advancing.
        if (next <= sequence) return true
        if (next != sequence + 1 || chunk.toByteArray(Charsets.UTF_8).size > 16384) {
            return false
        }
        sequence = next
        val builder = StringBuilder(text)
        for (character in chunk) {
            // The states are 0 for text, 1 after ESC, 2 inside CSI until a final byte in @..~, 3
            // inside OSC until BEL or ESC, and 4 after ESC within OSC, where a backslash ends it.
            when (escape) {
                1 -> escape = when (character) {
                    '[' -> 2
                    ']' -> 3
                    else -> 0
                }
                2 -> if (character in '@'..'~') escape = 0
                3 -> if (character == '\u0007') escape = 0
                    else if (character == '\u001B') escape = 4
                4 -> escape = if (character == '\\') 0 else 3
                else -> when {
                    character == '\u001B' -> escape = 1
                    // Keeps newline, tab and printable characters, and drops carriage return and
                    // other controls.
                    character == '\n' || character == '\t' ||
                        (character >= ' ' && character != '\u007F') -> builder.append(character)
                }
            }
        }
        text = builder.toString()
        // Above 256 KiB of UTF-8, only the last 65,000 characters are kept after a marker. For
        // example, 300,000 characters are kept from index 235,000, moved one forward if that index
        // would split a surrogate pair.
        if (text.toByteArray(Charsets.UTF_8).size > 256 * 1024) {
            var start = (text.length - 65_000).coerceAtLeast(0)
            if (start < text.length && text[start].isLowSurrogate()) start += 1
            text = "[较早输出已省略]\n" + text.substring(start)
        }
        return true
    }
}
