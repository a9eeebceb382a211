package com.zenrelix.remote

/**
 * A point as fractions (0..1) of the remote desktop or of an area's free span.
 */
data class NormalizedPoint(val x: Float, val y: Float)
