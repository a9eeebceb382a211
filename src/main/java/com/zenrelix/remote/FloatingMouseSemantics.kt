/*
 * Chooses the accessibility description by kind: left, right, or, for any other value, the scroll
 * control.
 */
package com.zenrelix.remote

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal fun floatingMouseSemantics(kind: String): SemanticsPropertyReceiver.() -> Unit = {
  contentDescription =
    if (kind == "left") "悬浮左键" else if (kind == "right") "悬浮右键" else "悬浮滚动：上下滑动滚动，长按移动"
}
