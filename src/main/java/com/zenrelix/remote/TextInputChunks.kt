package com.zenrelix.remote

// Splits text into chunks of at most 64 UTF-16 units without breaking a surrogate pair.
object TextInputChunks {
    fun split(value: String): List<String> {
        val chunks = mutableListOf<String>()
        var index = 0
        while (index < value.length) {
            var next = minOf(value.length, index + 64)
            if (next < value.length && Character.isHighSurrogate(value[next - 1]) &&
                Character.isLowSurrogate(value[next])) next--
            chunks += value.substring(index, next)
            index = next
        }
        return chunks
    }
}
