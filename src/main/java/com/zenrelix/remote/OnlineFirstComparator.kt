package com.zenrelix.remote

import org.json.JSONObject

class OnlineFirstComparator<T> : Comparator<Any> {
    /**
     * Arguments are swapped so online entries sort first; a missing "online" counts as offline.
     */
    override fun compare(o: Any, o1: Any): Int = compareValues((o1 as JSONObject).optBoolean("online"), (o as JSONObject).optBoolean("online"))
}
