/*
 * Shares one phone file by passing a single-element list to sharePhoneFiles.
 */
package com.zenrelix.remote

import android.content.Context

internal class ShareAction(
    private val context: Context,
    private val file: PhoneFile,
) : () -> Unit {
    override fun invoke() {
        sharePhoneFiles(context, listOf(file))
    }
}
