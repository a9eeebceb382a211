/*
 * Wraps a position save as a no-argument callback that passes kind and both position states to
 * prefs.persistPosition each time it is invoked.
 */
package com.zenrelix.remote

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** 持久化遥杆位置到本地偏好。 */
class PersistPositionAction(
    private val prefs: SharedPreferences,
    private val kind: String,
    private val x: MutableState<Float>,
    private val y: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        prefs.persistPosition(kind, x, y)
    }
}
