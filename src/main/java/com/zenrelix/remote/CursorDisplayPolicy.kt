/*
 * Decides whether the local cursor overlay is drawn and which incoming cursor ids are accepted.
 */
package com.zenrelix.remote

internal object CursorDisplayPolicy {
    fun draws(
        confirmed: Boolean,
        hidden: Boolean,
        predicting: Boolean,
        reportedPosition: Boolean,
        mode: PointerMode = PointerMode.Touchpad
    ): Boolean = mode == PointerMode.Touchpad && confirmed && !hidden && (predicting || reportedPosition)

    /**
     * Hidden updates pass with any id; visible ones need an id from 1 to 65535.
     */
    fun accepts(id: Int, hidden: Boolean): Boolean = hidden || id in 1..0xffff
}
