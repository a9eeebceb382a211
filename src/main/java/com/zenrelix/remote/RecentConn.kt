/*
 * Holds one remembered connection target with password, real ID and time.
 */
package com.zenrelix.remote

data class RecentConn(val target: String, val pw: String, val realId: String, val lastAt: Long)
