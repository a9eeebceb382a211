/*
 * Button row content that shows the fixed Chinese label meaning "up one level".
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val parentDirButtonText: @Composable RowScope.() -> Unit = {
    Text("上一级")
}
