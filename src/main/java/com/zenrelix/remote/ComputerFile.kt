/*
 * Immutable listing entry for a remote file or directory, with an optional remote path.
 */
package com.zenrelix.remote

data class ComputerFile(
    val name: String,
    val directory: Boolean,
    val size: Long,
    val remotePath: String? = null,
)
