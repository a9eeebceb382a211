/*
 * Pairs the screen rectangle for video with the rectangle for tools.
 */
package com.zenrelix.remote

import androidx.compose.ui.unit.IntRect

internal data class FoldSplit(val video: IntRect, val tools: IntRect)
