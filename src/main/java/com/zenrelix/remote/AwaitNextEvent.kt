/*
 * Suspends until the next pointer event arrives in this scope and returns it.
 */
package com.zenrelix.remote

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

private suspend fun AwaitPointerEventScope.awaitNextEvent(): PointerEvent = awaitPointerEvent()
