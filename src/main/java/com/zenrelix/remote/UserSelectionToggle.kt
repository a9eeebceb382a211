/*
 * Adds this user's id to the selected set or removes it on each check change. Because it is a set,
 * adding or removing the same id twice changes nothing.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class UserSelectionToggle(private val user: JSONObject, private val selected: MutableState<Set<Long>>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected.value = if (checked) selected.value + user.optLong("id") else selected.value - user.optLong("id")
    }
}
