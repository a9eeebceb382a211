/*
 * Dismiss handler that does nothing, so dismiss requests leave all state unchanged.
 */
package com.zenrelix.remote

internal object NBModalDismiss : () -> Unit {
    override fun invoke() { }
}
