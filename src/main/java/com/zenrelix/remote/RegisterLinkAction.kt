package com.zenrelix.remote

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class RegisterLinkAction(
    private val context: Context,
) : () -> Unit {
    /**
     * Throws if no installed app can handle the view intent.
     */
    override fun invoke() {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://netbar.example/ios-register.html")))
    }
}

/** Opens the registration page; with no app for the link nothing happens. */
fun Context.openRegister() {
    runCatching { RegisterLinkAction(this)() }
}
