/*
 * Composable label for the auto-update toggle: it reads enabled from data, showing the turn-off
 * text when true and the turn-on text otherwise.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class EnterpriseWorkspaceToggleAutoUpdateLabel(
    private val data: MutableState<JSONObject>,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(if (data.value.optBoolean("enabled")) "关闭自动升级" else "开启自动升级")
    }
}
