/*
 * Tracks bytes received for a transfer of known total size, accepting only in-order chunks.
 */
package com.zenrelix.remote

class ReceiveLedger(val total: Long) {
    var received: Long = 0L
        private set

    fun accept(offset: Long, bytes: Int): Boolean {
        // A chunk must start exactly at received, be nonempty, fit ShareWire.CHUNK and not run
        // past total.
        if (offset != received || bytes <= 0 || bytes > ShareWire.CHUNK ||
            received > total || bytes.toLong() > total - received) return false
        received += bytes
        return true
    }

    /**
     * Success needs every byte received and a matching sender count.
     */
    fun complete(ok: Boolean, sent: Long): Boolean = ok && received == total && sent == total
}
