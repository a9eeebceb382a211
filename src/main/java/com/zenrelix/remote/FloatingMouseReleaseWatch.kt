package com.zenrelix.remote

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class FloatingMouseReleaseWatch {
    /**
     * Returns true once no pointer is pressed any more.
     */
    suspend operator fun AwaitPointerEventScope.invoke(): Boolean {
        // Never returns false; under withTimeoutOrNull, a null result means time ran out first.
        while (true) {
            val ev = awaitPointerEvent()
            if (ev.changes.none { it.pressed }) {
                return true
            }
        }
    }
}
