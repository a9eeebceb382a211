/*
 * Either a held button name or a key pair awaiting release.
 */
package com.zenrelix.remote

data class HeldInput(val button: String? = null, val key: Pair<Int, Boolean>? = null)
