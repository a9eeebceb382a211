package com.zenrelix.remote

/** A cursor position reported by the remote machine, with an OS cursor type and a hidden flag. */
data class RemoteCursor(
    val xn: Float,
    val yn: Float,
    val hidden: Boolean,
    val id: Int = 32512,
)
