/*
 * Maps a PhoneFile to the absolute path of its underlying file.
 */
package com.zenrelix.remote

internal object AbsolutePath : (PhoneFile) -> String {
    override fun invoke(phoneFile: PhoneFile) = phoneFile.file.absolutePath
}
