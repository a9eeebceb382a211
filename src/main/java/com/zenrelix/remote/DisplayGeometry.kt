/*
 * Bundles position, width, height and base zoom into one immutable value.
 */
package com.zenrelix.remote

internal data class DisplayGeometry(val x: Float, val y: Float, val w: Float, val h: Float, val baseZoom: Float)
