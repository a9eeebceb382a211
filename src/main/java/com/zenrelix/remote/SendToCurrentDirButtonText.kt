/*
 * Button row content that shows the fixed Chinese label meaning "send to current directory".
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val sendToCurrentDirButtonText: @Composable RowScope.() -> Unit = {
    Text("发到当前目录")
}
