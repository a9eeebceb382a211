/*
 * A function object whose invocation does nothing.
 */
package com.zenrelix.remote

private object EmptyTouchpadAction : () -> Unit {
    override fun invoke() = Unit
}
