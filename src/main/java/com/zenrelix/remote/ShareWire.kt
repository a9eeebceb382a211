/*
 * Stateless checks and helpers for transfer and folder-browsing JSON: names, counts, ids and
 * remote paths are validated, directory responses become error text, and paths are joined or split
 * in slash or backslash style. preserveTransferID rewrites xfer_id from the raw text, so it should
 * run before id reads that field.
 */
package com.zenrelix.remote

import java.math.BigInteger
import java.security.MessageDigest
import org.json.JSONObject
import org.json.JSONTokener

object ShareWire {
    const val CHUNK = 64 * 1024
    const val MAX_IMAGE = 8 * 1024 * 1024
    private val uint64Max = BigInteger("18446744073709551615")

    /**
     * Length counts UTF-8 bytes, so 80 three-byte characters pass and 81 fail.
     */
    fun safeName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." &&
            name.toByteArray(Charsets.UTF_8).size <= 240 && name.none { it in "" }

    /**
     * Only all-digit number text passes, so -1, 2.5, exponent forms and values beyond Long give
     * null.
     */
    fun count(o: JSONObject, key: String): Long? {
        val n = o.opt(key) as? Number ?: return null
        val s = n.toString()
        if (!Regex("[0-9]+").matches(s)) return null
        return s.toLongOrNull()
    }

    /**
     * Same digit rule, but allows 1 to 2^64-1 and returns text, since such values may not fit a
     * Long.
     */
    fun id(o: JSONObject): String? {
        val n = o.opt("xfer_id") as? Number ?: return null
        val s = n.toString()
        if (!Regex("[0-9]+").matches(s)) return null
        val value = s.toBigIntegerOrNull() ?: return null
        if (value <= BigInteger.ZERO || value > uint64Max) return null
        return value.toString()
    }

    // Reads the top-level xfer_id straight from the raw text so the exact digits are kept;
    // a duplicated key is rejected.
    fun preserveTransferID(raw: String, o: JSONObject) {
        if (!o.has("xfer_id")) return
        var parserDepth = 0
        var strictValue: BigInteger? = null
        var index = 0
        fun isDigit(value: Char) = value in '0'..'9'
        while (index < raw.length) {
            val ch = raw[index]
            when {
                ch == '{' || ch == '[' -> { parserDepth++; index++ }
                ch == '}' || ch == ']' -> { parserDepth--; index++ }
                // Strings are consumed whole, skipping escaped characters, so brackets or quotes
                // inside them never change the depth.
                ch == '"' -> {
                    val keyStart = index++
                    while (index < raw.length) {
                        val keyChar = raw[index++]
                        if (keyChar == '"') break
                        if (keyChar == '\\') index++
                    }
                    // Ignore nested values and match only a top-level property name.
                    if (parserDepth != 1) continue
                    var colon = index
                    while (colon < raw.length && raw[colon].isWhitespace()) colon++
                    if (colon >= raw.length || raw[colon] != ':') continue
                    // Decoding the quoted text lets escaped spellings of the key still match.
                    val key = JSONTokener(raw.substring(keyStart, index)).nextValue() as? String
                    if (key != "xfer_id") continue
                    // A second top-level xfer_id throws instead of letting either value win.
                    if (strictValue != null) throw IllegalArgumentException("duplicate transfer id")
                    index = colon + 1
                    while (index < raw.length && raw[index].isWhitespace()) index++
                    val digitStart = index
                    while (index < raw.length && isDigit(raw[index])) index++
                    require(index > digitStart && (index == raw.length || raw[index].isWhitespace() || raw[index] == ',' || raw[index] == '}'))
                    strictValue = raw.substring(digitStart, index).toBigInteger()
                }
                else -> index++
            }
        }
        // Throws when no top-level xfer_id was found or when it is 0 or above 2^64-1.
        requireNotNull(strictValue)
        require(strictValue > BigInteger.ZERO && strictValue <= uint64Max)
        o.put("xfer_id", strictValue)
    }

    fun remoteEntryPath(value: Any?): String? {
        val path = value as? String ?: return null
        if (path.isEmpty() || path.toByteArray(Charsets.UTF_8).size > 32 * 1024) return null
        if (path.any { it.code == 0 || it == '\n' || it == '\r' }) return null
        val comparable = path.replace('\\', '/')
        // Backslashes count as slashes only for this check: C:\Users passes as C:/Users, and a
        // bare C: passes, but the original text is returned.
        if (!comparable.startsWith("/") && !Regex("[A-Za-z]:(/.*)?").matches(comparable)) return null
        if (comparable.split(*charArrayOf()).any { it == ".." }) return null
        return path
    }

    // Prefers target_path and falls back to path.
    fun entryTarget(entry: JSONObject): String? =
        remoteEntryPath(entry.opt("target_path")) ?: remoteEntryPath(entry.opt("path"))

    // Returns null for a successful response without an error message.
    fun directoryError(response: JSONObject): String? {
        val code = response.opt("error_code")?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
        val errorValue = response.opt("error")
        val message = when (errorValue) {
            is String -> errorValue
            is JSONObject -> errorValue.optString("message")
            else -> ""
        }
        val successCodes = listOf("", "0", "", "success")
        if (code.lowercase() in successCodes &&
            response.opt("") != false && message.isEmpty()) return null
        // Detail prefers the error message, then a top-level message, then the code, and keeps at
        // most 256 characters.
        val detail = message.ifEmpty { response.optString("message").ifEmpty { code } }.take(256)
        return "无法读取电脑文件夹" + if (detail.isEmpty()) "" else detail
    }

    fun join(path: String, name: String): String {
        if (path.isEmpty()) return if (Regex("[A-Za-z]:").matches(name)) "$name\\" else name
        // A drive colon or any backslash selects backslash, so join("C:", "a") gives C:\a while
        // join("/home", "a") gives /home/a.
        val sep = if ('\\' in path || (path.getOrNull(1) == ':')) "\\" else "/"
        return if (path.endsWith(sep)) path + name else path + sep + name
    }

    fun parent(path: String): String {
        val trimmed = path.trimEnd('/', '\\')
        val slash = trimmed.lastIndexOfAny(charArrayOf('/', '\\'))
        val result = when {
            slash < 0 -> ""
            // A path like /a yields the root /, while a separator-led path without a leading slash
            // yields empty.
            trimmed.substring(0, slash).isEmpty() -> if (path.startsWith('/')) "/" else ""
            else -> trimmed.substring(0, slash)
        }
        // A bare drive result gets a trailing backslash, so C:\a gives C:\.
        return if (Regex("[A-Za-z]:").matches(result)) "$result\\" else result
    }

    fun hash(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
