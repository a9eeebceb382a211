/*
 * Marks this user as the successor by storing its "id". optLong gives 0 when that key is missing.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class SelectSuccessorAction(private val user: JSONObject, private val successor: MutableState<Long>) : () -> Unit {
    override fun invoke() {
        successor.value = user.optLong("id")
    }
}
