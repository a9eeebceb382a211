/*
 * Builds a button row: a download icon, a 7 dp gap, then a Chinese label meaning "receive remote
 * selected files".
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon color is pinned to the theme's primary color instead of LocalContentColor, so the icon
 * and the Text can end up in different colors.
 */
internal val receiveSelectedButtonContent: @Composable RowScope.() -> Unit = {
    Symbol(
        symbol = AppSymbol.Download,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.size(20.dp)
    )
    Spacer(modifier = Modifier.width(7.dp))
    Text("接收远端选中文件")
}
