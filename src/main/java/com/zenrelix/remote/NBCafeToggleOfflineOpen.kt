/*
 * Flips the shared offline-open flag, so successive clicks alternate between expanding and
 * collapsing offline devices.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

internal class NBCafeToggleOfflineOpen(
    private val offlineOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setNbCafeOfflineOpened(offlineOpen, !nbCafeOfflineOpenedValue(offlineOpen))
}
