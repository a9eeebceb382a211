/*
 * Tracks one outgoing call request. begin records the sequence and target, acknowledge binds the
 * canonical call id returned for that sequence, and accepts then admits messages for that id from
 * a nine-digit sender. clear resets every field.
 */
package com.zenrelix.remote

class CallRouting {
    var pending = false
        private set
    var requestSequence = 0L
        private set
    var target = ""
        private set
    var canonicalId = ""
        private set

    fun begin(sequence: Long, target: String) {
        requestSequence = sequence
        this.target = target
        canonicalId = ""
        pending = true
    }

    fun acknowledge(sequence: Long, call: String): Boolean {
        // Returns false when nothing is pending, the sequence differs, the id is blank or a
        // different id is already bound. Repeating the same id succeeds.
        if (!pending || sequence != requestSequence || call.isBlank()
            || canonicalId.isNotEmpty() && canonicalId != call
        ) return false
        canonicalId = call
        return true
    }

    fun accepts(call: String, from: String): Boolean {
        return pending && canonicalId.isNotEmpty() && canonicalId == call
            && from.length == 9 && from.all { it in '0'..'9' }
            && (target.length != 9 || target == from)
    }

    fun clear() {
        pending = false
        requestSequence = 0
        target = ""
        canonicalId = ""
    }

    companion object {
        /**
         * Both call and peer must be non-empty, so two empty values never match.
         */
        fun matches(call: String, peer: String, incomingCall: String, from: String) =
            call.isNotEmpty() && peer.isNotEmpty() && call == incomingCall
                && peer == from
    }
}
