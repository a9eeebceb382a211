/*
 * Fills the picker card with two action rows separated by a divider: one opens the photo-and-video
 * picker, the other opens the any-file importer.
 */
package com.zenrelix.remote

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal class PickerCardContent(
    private val files: MobileFiles,
    private val photos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val importer: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // Both rows use the WhenIdle variants, so taps are ignored while files.busy is true.
            // The plain PickMedia and BrowseAll classes skip that check.
            NBActionRow(AppSymbol.Photo, "选择照片和视频", onClick = PickMediaWhenIdle(files, photos))
            HorizontalDivider(color = NB.border)
            NBActionRow(AppSymbol.Folder, "浏览所有文件", onClick = BrowseAllWhenIdle(files, importer))
        }
    }
}
