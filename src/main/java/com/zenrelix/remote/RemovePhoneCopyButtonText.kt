/*
 * Button row content that shows only the fixed Chinese label meaning "remove phone copy".
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val removePhoneCopyButtonText: @Composable RowScope.() -> Unit = {
    Text("移除手机副本")
}
