/*
 * Builds a button row: a photo icon, an 8 dp gap, then a fixed Chinese label meaning "pick photos
 * and videos".
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reading LocalContentColor at composition keeps the icon tint in step with the label whenever the
 * surrounding content color changes.
 */
private val pickPhotosAndVideosButtonContent: @Composable RowScope.() -> Unit = {
    Symbol(
        symbol = AppSymbol.Photo,
        color = LocalContentColor.current,
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text("选择照片和视频")
}
