package com.zenrelix.remote

/** Pane rectangle given by its edges. */
data class WorkspacePane(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
