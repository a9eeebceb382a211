package com.zenrelix.remote

/** A window on the remote machine. */
data class RemoteWindow(
    val id: Long,
    val title: String,
    val exe: String,
    val w: Int,
    val h: Int,
    val fg: Boolean,
    val min: Boolean,
)
