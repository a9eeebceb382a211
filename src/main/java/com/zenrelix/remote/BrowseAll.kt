package com.zenrelix.remote

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Unguarded variant that opens the any-type document picker regardless of busy state.
 */
internal class BrowseAll(
    private val importer: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() {
        importer.launch(arrayOf("*/*"))
    }
}
