package com.zenrelix.remote

object SessionPermissions {
    fun mayRequestControl(mode: String): Boolean = mode == "control"

    /**
     * Input needs the `control` mode and, when the grant is known, the live
     * control grant as well.
     */
    fun maySendInput(mode: String, controlKnown: Boolean, hasControl: Boolean): Boolean =
        mayRequestControl(mode) && (!controlKnown || hasControl)
}
