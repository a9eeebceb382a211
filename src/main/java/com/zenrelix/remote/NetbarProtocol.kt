/*
 * Validates server JSON for account-deletion previews, the user's chosen deletion options and
 * remote-access grants, returning false rather than throwing on malformed input.
 * validDeletionOptions runs the preview check first, so its later get calls only read fields
 * already confirmed present with the right types. A null from ShareWire.count for any counted
 * field fails validation.
 */
package com.zenrelix.remote

import org.json.JSONObject

object NetbarProtocol {
    fun validDeletionPreview(p: JSONObject): Boolean {
        val account = ShareWire.count(p, "account_id") ?: return false
        val tenant = ShareWire.count(p, "tenant_id") ?: return false
        val other = ShareWire.count(p, "other_member_count") ?: return false
        val otherOwners = ShareWire.count(p, "other_owner_count") ?: return false
        ShareWire.count(p, "cafe_count") ?: return false
        ShareWire.count(p, "device_count") ?: return false
        val role = p.opt("role") as? String ?: return false
        val successorNeeded = p.opt("requires_successor") as? Boolean ?: return false
        val tenantConfirm = p.opt("requires_tenant_delete_confirmation") as? Boolean ?: return false
        val successors = p.optJSONArray("successors") ?: return false
        // IDs must be positive, the role must be owner or staff, and neither other owners nor
        // listed successors may outnumber the other members.
        if (account <= 0L || tenant <= 0L || role !in setOf("owner", "staff") ||
            otherOwners > other || successors.length() > other) return false
        val ids = mutableSetOf<Long>()
        for (i in 0 until successors.length()) {
            val item = successors.optJSONObject(i) ?: return false
            val id = ShareWire.count(item, "id") ?: return false
            // Each successor needs a positive ID that differs from the account and is unique in
            // the list (ids.add returns false on a repeat), plus a string name.
            if (id <= 0L || id == account || item.opt("name") !is String || !ids.add(id)) return false
        }
        // The flags must match what role and counts imply: an owner with other=3 and otherOwners=0
        // must need a successor and list at least one, while an owner with other=0 must need
        // tenant-delete confirmation.
        return successorNeeded == (role == "owner" && other > 0L && otherOwners == 0L) &&
            tenantConfirm == (role == "owner" && other == 0L) &&
            (!successorNeeded || successors.length() > 0)
    }

    fun validDeletionOptions(p: JSONObject, successor: Long, deleteTenant: Boolean): Boolean {
        if (!validDeletionPreview(p)) return false
        val successors = p.getJSONArray("successors")
        val contains = (0 until successors.length()).any { successors.getJSONObject(it).getLong("id") == successor }
        // The successor must be a listed ID when one is required, and exactly 0 otherwise;
        // deleteTenant must equal the confirmation flag.
        return (if (p.getBoolean("requires_successor")) contains else successor == 0L) &&
            deleteTenant == p.getBoolean("requires_tenant_delete_confirmation")
    }

    fun validGrant(p: JSONObject, mode: String, fallback: String = ""): Boolean {
        if (mode !in setOf("view", "control")) return false
        val grant = p.optString("grant")
        // Both the grant and the signature, taken from the payload or else the fallback, must be
        // nonempty.
        val sig = p.optString("device_sig_id").ifEmpty { fallback }
        return grant.isNotEmpty() && sig.isNotEmpty()
    }
}
