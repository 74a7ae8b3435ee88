package com.elmeto.smartsubdata;

/**
 * Constants for the app's build configuration.
 */
public final class BuildConfig {

    /** Base URL of the website. */
    public static final String SITE_URL = "https://shop.example";

    /** Backend endpoint for registering FCM tokens. */
    public static final String FCM_REGISTER_URL = "https://shop.example/api/register-fcm-token.php";

    // ── Android build info ──────
    public static final boolean DEBUG        = false;
    public static final String  BUILD_TYPE   = "release";
    public static final String  APPLICATION_ID = "com.elmeto.smartsubdata";
    public static final int     VERSION_CODE = 1;
    public static final String  VERSION_NAME = "1.0.0";
}
