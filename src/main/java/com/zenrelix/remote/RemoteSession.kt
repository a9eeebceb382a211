package com.zenrelix.remote

/**
 * Log tag, within Android's 23-character tag limit.
 */
private const val TAG = "RemoteSession"
