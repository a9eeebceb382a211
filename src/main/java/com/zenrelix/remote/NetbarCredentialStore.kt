package com.zenrelix.remote

import android.content.Context

/**
 * Keeps the last accepted login reply (bearer and signalling identity included) in the app's
 * private preferences, so NetbarAccount.restore() finds it after a restart.
 */
class NetbarCredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("netbar_login", Context.MODE_PRIVATE)

    fun load(): String? = prefs.getString("login", null)

    // commit() writes at once, so a login survives a process killed right after it.
    fun save(json: String) { prefs.edit().putString("login", json).commit() }

    fun clear() { prefs.edit().remove("login").commit() }
}
