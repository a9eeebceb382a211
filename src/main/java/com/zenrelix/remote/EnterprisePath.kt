/*
 * Accepts only absolute drive-letter paths like C:\dir\file, rejecting reserved characters and
 * empty, "." or ".." segments.
 */
package com.zenrelix.remote

object EnterprisePath {
    private val disks = ('A'..'Z') + ('a'..'z')
    fun valid(value: String): Boolean {
        if (value.length <= 3 || value[0] !in disks ||
            value[1] != ':' || value[2] != '\\') return false
        if (value.drop(2).any {
                it == ':' || it == '/' || it.code == 0 || it.code == 10 ||
                    it.code == 13 || it.code == 37 || it in "*?\"<>|" || it.code < 32
            }) return false
        // A doubled or trailing backslash gives an empty segment, so it is rejected.
        return value.drop(3).split('\\').none { it.isEmpty() || it == "." || it == ".." }
    }
}
