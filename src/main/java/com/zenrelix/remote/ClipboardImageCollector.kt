/*
 * Reassembles one PNG clipboard image from base64 chunks carried in JSON messages. start checks
 * the announcement (UUID id, size, SHA-256 hex, mime) before creating a collector. append checks
 * each chunk's id and offset through ReceiveLedger before buffering its bytes. finish returns the
 * bytes only when the ledger reports completion and the hash matches.
 */
package com.zenrelix.remote

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class ClipboardImageCollector private constructor(
    val id: String,
    private val digest: String,
    size: Long,
) {
    private val ledger = ReceiveLedger(size)
    private val output = ByteArrayOutputStream()

    fun append(o: JSONObject): Boolean {
        // A chunk for another id returns false and changes nothing.
        if (o.opt("id") != id) return false
        val offset = ShareWire.count(o, "offset") ?: return false
        val encoded = o.opt("data_b64") as? String ?: return false
        // Encoded text longer than 90,000 characters is refused before decoding, which caps each
        // chunk at about 67,500 bytes.
        if (encoded.length > 90_000) return false
        val data = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull() ?: return false
        // Bytes are written only after the ledger accepts the offset and length, so output grows
        // only by accepted chunks.
        if (!ledger.accept(offset, data.size)) return false
        output.write(data)
        return true
    }

    fun finish(): ByteArray? {
        val data = output.toByteArray()
        // Returns null when the transfer is incomplete or the hash differs from the announced
        // digest.
        return data.takeIf { ledger.complete(true, it.size.toLong()) && ShareWire.hash(it) == digest }
    }

    companion object {
        fun start(o: JSONObject): ClipboardImageCollector? {
            val id = o.opt("id") as? String ?: return null
            if (id.length != 36 || !runCatching {
                    // The id must be 36 characters long and survive a UUID round trip, compared
                    // ignoring case.
                    UUID.fromString(id).toString().equals(id, true)
                }.getOrDefault(false)) return null
            val size = ShareWire.count(o, "size") ?: return null
            val hash = o.opt("sha256") as? String ?: return null
            // The size must lie between 1 and ShareWire.MAX_IMAGE.
            if (size !in 1L..ShareWire.MAX_IMAGE ||
                o.opt("mime") != "image/png" || !hash.matches(Regex("[0-9a-fA-F]{64}"))) return null
            return ClipboardImageCollector(id, hash.lowercase(Locale.ROOT), size)
        }
    }
}
