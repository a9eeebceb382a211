package com.zenrelix.remote

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class BrowseAllWhenIdle(
    private val files: MobileFiles,
    private val importer: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() {
        if (!files.busy) {
            importer.launch(arrayOf("*/*"))
        }
    }
}
