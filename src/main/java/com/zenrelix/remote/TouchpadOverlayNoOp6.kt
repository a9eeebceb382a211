/*
 * Stateless singleton callback whose invoke does nothing, for any place that needs a () -> Unit.
 */
package com.zenrelix.remote

private object TouchpadOverlayNoOp6 : () -> Unit {
    override fun invoke() {
    }
}
