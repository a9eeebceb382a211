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
    suspend operator fun AwaitPointerEventScope.invoke() {
        var keyHeld = false
        try {
            // Accepts a down even if another handler already consumed it.
            awaitFirstDown(requireUnconsumed = false)
            // null means still pressed after 220 ms; true means every pointer lifted in time.
            val tap = withTimeoutOrNull(220L) {
                with(FloatingMouseReleaseWatch()) { invoke() }
            }
            if (tap == true) {
                onTap()
                return
            }
            // Set before the key press so any exit from here, including cancellation, sends the
            // release.
            keyHeld = true
            session.sendKey(vk, true)
            while (true) {
                val ev = awaitPointerEvent()
                if (ev.changes.none { it.pressed }) {
                    break
                }
            }
        } finally {
            if (keyHeld) {
                session.sendKey(vk, false)
            }
        }
    }
}
