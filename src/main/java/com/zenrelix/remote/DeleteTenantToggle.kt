/*
 * Checkbox callback that copies the checked state into the shared tenant-deletion flag.
 */
package com.zenrelix.remote

import androidx.compose.runtime.MutableState

private class DeleteTenantToggle(private val deleteTenant: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        deleteTenant.value = checked
    }
}
