package com.zenrelix.remote

// Devices are nine-digit ids; phone targets are an eleven-digit number with an
// optional positive numeric suffix.
object TargetIdentity {
    fun isDevice(value: String): Boolean =
        value.length == 9 && value.all { it in '0'..'9' }

    fun isPhone(value: String): Boolean {
        val parts = value.split(*charArrayOf())
        return parts.size in 1..2 && parts[0].length == 11 && parts[0].all { it in '0'..'9' } &&
            (parts.size == 1 || (parts[1].isNotEmpty() && parts[1].all { it in '0'..'9' } &&
                parts[1].toIntOrNull()?.let { it > 0 } == true))
    }
}
