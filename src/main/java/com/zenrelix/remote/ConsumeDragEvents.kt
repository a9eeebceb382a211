/*
 * Consumes every pointer change of an ongoing drag until all pointers lift, including the final
 * release event.
 */
package com.zenrelix.remote

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.consumeDragEvents() {
    // Returns at once unless some pointer stayed pressed since the previous event.
    if (currentEvent.changes.none { it.previousPressed && it.pressed }) return
    var event = awaitPointerEvent()
    while (event.changes.any { it.pressed }) {
        event.changes.forEach { it.consume() }
        event = awaitPointerEvent()
    }
    event.changes.forEach { it.consume() }
}
