/*
 * Composable save-button label that reads editing: with nothing being edited it shows a
 * create-and-enable text, and otherwise a save-changes text, matching POST versus PATCH.
 */
package com.zenrelix.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class EnterpriseWorkspaceSaveButtonLabel(private val editing: MutableState<JSONObject?>) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(if (editing.value == null) "创建并启用" else "保存修改")
    }
}
