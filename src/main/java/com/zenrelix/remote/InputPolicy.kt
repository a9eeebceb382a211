package com.zenrelix.remote

object InputPolicy {

    /**
     * Viewer mode is only view or control. Every non-control value, or an
     * explicit false control flag, yields read-only view.
     */
    fun effectiveMode(requested: String, explicitControl: Boolean?): String {
        // A null flag counts as allowed, and the match is exact, so "Control" yields "view".
        return if (requested == "control" && explicitControl != false) "control" else "view"
    }

    /** Only mouse movement is sent over UDP. */
    fun useUdp(kind: String): Boolean = kind == "mouse_move"
}
