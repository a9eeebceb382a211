package com.zenrelix.remote

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Plain reads and writes of the NetbarStyledContent states, used by its action and input classes.

fun setWorkspace(state: MutableState<Pair<JSONObject, JSONObject>?>, value: Pair<JSONObject, JSONObject>?) { state.value = value }
fun setApprovalsOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setTab(state: MutableState<Int>, value: Int) { state.value = value }
fun setInvitation(state: MutableState<String>, value: String) { state.value = value }
fun invitationOf(state: MutableState<String>): String = state.value
fun invitationValue(state: MutableState<String>): String = state.value
fun setLoginMode(state: MutableState<Int>, value: Int) { state.value = value }
fun setLoginUser(state: MutableState<String>, value: String) { state.value = value }
fun setLoginPassword(state: MutableState<String>, value: String) { state.value = value }
fun setLoginPhone(state: MutableState<String>, value: String) { state.value = value }
fun setLoginCode(state: MutableState<String>, value: String) { state.value = value }
fun loginUserValue(state: MutableState<String>): String = state.value
fun loginPasswordValue(state: MutableState<String>): String = state.value
fun loginPhoneValue(state: MutableState<String>): String = state.value
fun loginCodeValue(state: MutableState<String>): String = state.value
fun setNbCafeOfflineOpened(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun nbCafeOfflineOpenedValue(state: MutableState<Boolean>): Boolean = state.value
