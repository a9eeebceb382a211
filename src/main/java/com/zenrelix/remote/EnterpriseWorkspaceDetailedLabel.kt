/*
 * Composable label for the detailed-collection toggle: it reads detailed_enabled from data,
 * showing the turn-off text when true and the turn-on text otherwise.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class EnterpriseWorkspaceDetailedLabel(private val data: MutableState<JSONObject>) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(if (data.value.optBoolean("detailed_enabled")) "关闭详细采集" else "启用详细采集")
    }
}
