package com.zenrelix.remote;

/**
 * Build-time configuration for the ZENRELIX Remote client.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenrelix.remote.netbar";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "netbar";
    public static final int VERSION_CODE = 108000;
    public static final String VERSION_NAME = "1.8.0";

    // ── Distribution-specific fields ─────────────────────────────────────────────
    public static final boolean NETBAR = true;
}
