package com.zenrelix.remote

import java.util.concurrent.atomic.AtomicLong

/** Thread-safe monotonic sequence starting at 1. */
class WireSequence {
    private val counter = AtomicLong(1L)

    /**
     * This returns the value before incrementing, so calls yield 1, then 2, then 3.
     */
    fun next(): Long = counter.getAndIncrement()
}
