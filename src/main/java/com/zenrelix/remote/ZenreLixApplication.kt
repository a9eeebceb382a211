/*
 * Holds one RemoteController per process, created on first access.
 */
package com.zenrelix.remote

import android.app.Application

class ZenreLixApplication : Application() {
  val controller: RemoteController by lazy { RemoteController(applicationContext) }
}
