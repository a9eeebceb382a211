package com.zenrelix.remote

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The grant and account-deletion checks the account jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class NetbarProtocolTest {
    private fun grant(sig: String = "200000002") = JSONObject().put("grant", "g-1").put("device_sig_id", sig)

    @Test fun grantNeedsGrantTargetAndMode() {
        assertTrue(NetbarProtocol.validGrant(grant(), "control"))
        assertTrue(NetbarProtocol.validGrant(grant(), "view"))
        assertFalse(NetbarProtocol.validGrant(grant(), "admin"))
        assertFalse(NetbarProtocol.validGrant(grant().put("grant", ""), "control"))
        // An empty device_sig_id falls back to the requested device, and fails with none.
        assertTrue(NetbarProtocol.validGrant(grant(""), "control", "200000002"))
        assertFalse(NetbarProtocol.validGrant(grant(""), "control"))
    }

    /** An owner with two staff and no other owner: a successor is required. */
    private fun preview() = JSONObject("""{"account_id":1,"tenant_id":1,"role":"owner","other_member_count":2,
        "other_owner_count":0,"cafe_count":2,"device_count":5,"requires_successor":true,
        "requires_tenant_delete_confirmation":false,"successors":[{"id":2,"name":"王网管"},{"id":3,"name":"陈收银"}]}""")

    @Test fun deletionPreviewAndOptions() {
        assertTrue(NetbarProtocol.validDeletionPreview(preview()))
        // Counts must be non-negative integers; flags must agree with the counts.
        assertFalse(NetbarProtocol.validDeletionPreview(preview().put("cafe_count", -1)))
        assertFalse(NetbarProtocol.validDeletionPreview(preview().put("device_count", 1.5)))
        assertFalse(NetbarProtocol.validDeletionPreview(preview().put("role", "admin")))
        assertFalse(NetbarProtocol.validDeletionPreview(preview().put("requires_successor", false)))
        assertFalse(NetbarProtocol.validDeletionPreview(preview().put("requires_tenant_delete_confirmation", true)))
        assertFalse(NetbarProtocol.validDeletionPreview(preview().put("other_member_count", 1)))
        // Successors: positive, not the account itself, unique, named.
        fun with(vararg s: String) = preview().put("successors", JSONArray(s.map { JSONObject(it) }))
        assertFalse(NetbarProtocol.validDeletionPreview(with("""{"id":1,"name":"me"}""")))
        assertFalse(NetbarProtocol.validDeletionPreview(with("""{"id":2,"name":"a"}""", """{"id":2,"name":"b"}""")))
        assertFalse(NetbarProtocol.validDeletionPreview(with("""{"id":2}""")))
        assertFalse(NetbarProtocol.validDeletionPreview(with()))
        // A lone owner must confirm deleting the organisation and names no successor.
        val alone = JSONObject("""{"account_id":1,"tenant_id":1,"role":"owner","other_member_count":0,"other_owner_count":0,
            "cafe_count":0,"device_count":0,"requires_successor":false,"requires_tenant_delete_confirmation":true,"successors":[]}""")
        assertTrue(NetbarProtocol.validDeletionPreview(alone))
        assertTrue(NetbarProtocol.validDeletionOptions(alone, 0L, true))
        assertFalse(NetbarProtocol.validDeletionOptions(alone, 0L, false))
        // With a successor required, only a listed one is accepted.
        assertTrue(NetbarProtocol.validDeletionOptions(preview(), 3L, false))
        assertFalse(NetbarProtocol.validDeletionOptions(preview(), 0L, false))
        assertFalse(NetbarProtocol.validDeletionOptions(preview(), 4L, false))
        assertFalse(NetbarProtocol.validDeletionOptions(preview(), 2L, true))
    }
}
