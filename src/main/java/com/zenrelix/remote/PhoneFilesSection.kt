/*
 * Draws the phone-files header and a card holding the photo and file picker rows. It adds a hint
 * about sharing files in from other apps and about resending files downloaded from one computer to
 * another, plus an empty-state line.
 */
package com.zenrelix.remote

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PhoneFilesSection(
    private val files: MobileFiles,
    private val photos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val importer: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Text("手机文件", style = MaterialTheme.typography.titleMedium)
            // The card lambda's receiver (this) is the ColumnScope that PickerCardContent's invoke
            // expects, so it is passed straight through.
            NBCard { PickerCardContent(files, photos, importer)(this) }
            Text("也可从其他应用分享文件到晨帆。电脑 A 的文件下载后，连接电脑 B 即可再次发送。", style = MaterialTheme.typography.bodySmall)
            // The "no files yet" text appears only when files.local has no entries; the pickers
            // stay visible either way.
            if (files.local.isEmpty()) Text("尚无文件")
        }
    }
}
