/*
 * Validates a JSON array of selected remote files and turns it into a list, returning null for the
 * whole selection as soon as any row or limit check fails.
 */
package com.zenrelix.remote

import org.json.JSONArray
import org.json.JSONObject

data class SelectedRemoteFile(val path: String, val name: String, val size: Long) {
    companion object {
        fun decode(rows: JSONArray): List<SelectedRemoteFile>? {
            // Between one and twenty rows are allowed; anything else rejects the selection.
            if (rows.length() !in 1..20) return null
            val out = mutableListOf<SelectedRemoteFile>()
            val seen = mutableSetOf<String>()
            var total = 0L
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: return null
                val path = row.opt("path") as? String ?: return null
                val name = row.opt("name") as? String ?: return null
                val size = ShareWire.count(row, "size") ?: return null
                if (row.opt("dir") != false || !ShareWire.safeName(name) || path.length > 4096) return null
                if (path.any { it.code < 0x20 }) return null
                if (!path.startsWith("/") && !Regex("[A-Za-z]:[\\\\/].*").matches(path) && !path.startsWith("\\\\")) return null
                if (path.split(*charArrayOf()).any { it == ".." || it == "." }) return null
                // The name must equal the path's last segment after either separator, and each
                // path may appear only once.
                if (path.substringAfterLast('/').substringAfterLast('\\') != name || !seen.add(path)) return null
                // The whole selection may not exceed 1 GiB.
                if (size > 1024L * 1024 * 1024 - total) return null
                // Subtracting total from the limit above, rather than adding size to total, keeps
                // the check from overflowing.
                total += size
                out += SelectedRemoteFile(path, name, size)
            }
            return out
        }
    }
}
