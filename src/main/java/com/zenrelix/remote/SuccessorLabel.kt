/*
 * Shows the user's name with a filled bullet when its id equals the chosen successor, and a hollow
 * one otherwise. A user without an id matches successor 0.
 */
package com.zenrelix.remote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class SuccessorLabel(private val user: JSONObject, private val successor: MutableState<Long>) {
    @Composable
    fun androidx.compose.foundation.layout.RowScope.Content() {
        Text((if (successor.value == user.optLong("id")) "● " else "○ ") + user.optString("name"))
    }
}
