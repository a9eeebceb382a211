/*
 * Computes where the remote frame is drawn in the viewport and at what scale. Stretch fills the
 * whole viewport; every other mode fits the frame centered with its aspect ratio kept, and the
 * scale follows the chosen mode.
 */
package com.zenrelix.remote

/** Pure layout calculation: where the remote frame sits in the viewport and at which scale it is shown. */
internal fun displayGeometry(
    mode: DisplayMode,
    viewportW: Int,
    viewportH: Int,
    frameW: Int,
    frameH: Int,
    nativeW: Int,
    nativeH: Int,
    hostDpi: Int,
    localDensity: Float,
): DisplayGeometry {
    val vw = viewportW.coerceAtLeast(1).toFloat()
    val vh = viewportH.coerceAtLeast(1).toFloat()
    val sourceW = if (frameW > 0) frameW else 16
    val sourceH = if (frameH > 0) frameH else 9
    if (mode == DisplayMode.Stretch) return DisplayGeometry(0f, 0f, vw, vh, 1f)
    // Letterbox fit: a 1920×1080 frame in a 1000×500 viewport gives fit≈0.463, so it is drawn
    // 889×500 with an x offset of about 55.5.
    val fit = minOf(vw / sourceW, vh / sourceH)
    val dw = sourceW * fit
    val dh = sourceH * fit
    val nW = if (nativeW in 1..16_384) nativeW else frameW.takeIf { it > 0 } ?: sourceW
    val nH = if (nativeH in 1..16_384) nativeH else frameH.takeIf { it > 0 } ?: sourceH
    // Ratio of native pixels to drawn pixels, which is 1 when the frame has no real size.
    val native = if (frameW > 0 && frameH > 0) minOf(nW / dw, nH / dh) else 1f
    val scale = when (mode) {
        DisplayMode.Native -> native
        DisplayMode.HostScale -> {
            val dpi = hostDpi.takeIf { it in 48..960 } ?: 96
            val density = localDensity.takeIf { it.isFinite() && it in 0.5f..6f } ?: 1f
            density * (native * 96f / dpi)
        }
        else -> 1f
    }.coerceIn(0.05f, 128f)
    return DisplayGeometry((vw - dw) / 2f, (vh - dh) / 2f, dw, dh, scale)
}
