/*
 * Wraps a file, reading its name and length on each access.
 */
package com.zenrelix.remote

import java.io.File

data class PhoneFile(val file: File) {
    val name: String get() = file.name; val size: Long get() = file.length()
}
