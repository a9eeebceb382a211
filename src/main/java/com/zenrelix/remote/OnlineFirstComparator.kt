/*
 * Sorts online items first by swapping the operands; a missing flag counts as offline.
 */
package com.zenrelix.remote

import org.json.JSONObject

class OnlineFirstComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(b.optBoolean("online"), a.optBoolean("online"))
}
