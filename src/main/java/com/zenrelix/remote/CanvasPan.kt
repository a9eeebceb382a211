/*
 * Immutable pan offset made of an x and a y float.
 */
package com.zenrelix.remote

data class CanvasPan(val x: Float, val y: Float)
