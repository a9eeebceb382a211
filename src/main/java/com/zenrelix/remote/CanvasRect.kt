/*
 * Float rectangle with a validity check and a point test that includes its edges.
 */
package com.zenrelix.remote

data class CanvasRect(val x: Float, val y: Float, val width: Float, val height: Float) {
    /**
     * Valid only when all four values are finite and both width and height are positive.
     */
    val valid get() = !x.isInfinite() && !x.isNaN() && !y.isInfinite() && !y.isNaN() &&
        !width.isInfinite() && !width.isNaN() && !height.isInfinite() && !height.isNaN() &&
        width > 0f && height > 0f

    /**
     * Edge points count as inside: px equal to x + width is contained.
     */
    fun contains(px: Float, py: Float) = valid && !px.isInfinite() && !px.isNaN() &&
        !py.isInfinite() && !py.isNaN() &&
        px in x..(x + width) && py in y..(y + height)
}
