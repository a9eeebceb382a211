package com.zenrelix.remote

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class FloatingMouseHeldKey(
    private val onTap: () -> Unit,
    private val session: RemoteSession,
    private val vk: Int,
) {
    /**
     * A finger lifted within 220 ms counts as a tap and runs [onTap].
     * Otherwise [vk] is pressed and held until every pointer is released.
     */
    suspend operator fun invoke(scope: AwaitPointerEventScope) {
        var heldAlt = false
        try {
            // Accepts a down even if another handler already consumed it.
            scope.awaitFirstDown(requireUnconsumed = false)
            // null means still pressed after 220 ms; true means every pointer lifted in time.
            val tap = scope.withTimeoutOrNull(220L) {
                FloatingMouseReleaseWatch()(this)
            }
            if (tap == true) {
                onTap()
                return
            }
            // Set before the key press so any exit from here, including cancellation, sends the
            // release.
            heldAlt = true
            session.sendKey(vk, true)
            while (true) {
                val ev = scope.awaitPointerEvent()
                if (ev.changes.none { it.pressed }) {
                    break
                }
            }
        } finally {
            if (heldAlt) {
                session.sendKey(vk, false)
            }
        }
    }
}
