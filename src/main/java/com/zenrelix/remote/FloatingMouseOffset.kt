/*
 * Returns an offset lambda that places the control at left plus x times width and top plus y times
 * height, rounded to whole pixels.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal fun floatingMouseOffset(
  left: Float,
  width: Float,
  top: Float,
  height: Float,
  x: MutableState<Float>,
  y: MutableState<Float>,
): Density.() -> IntOffset = { IntOffset(
  (left + x.value * width).roundToInt(),
  (top + y.value * height).roundToInt(),
) }
