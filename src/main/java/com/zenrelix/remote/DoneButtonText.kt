/*
 * Button row content that shows just the fixed Chinese label meaning "done".
 */
package com.zenrelix.remote

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val doneButtonText: @Composable RowScope.() -> Unit = {
    Text("完成")
}
