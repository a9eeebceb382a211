/*
 * Launches the same photo-and-video picker as PickMedia, but only when MobileFiles is not busy.
 */
package com.zenrelix.remote

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class PickMediaWhenIdle(
    private val files: MobileFiles,
    private val photos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) : () -> Unit {
    override fun invoke() {
        // While files.busy is true, the tap is silently dropped and no message is shown.
        if (!files.busy) {
            photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        }
    }
}
