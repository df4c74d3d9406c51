/*
 * Fixed integer IDs named after string resources: a loading label, the app name, game-service
 * error messages, Google and Firebase configuration values, and toolbar labels. They are
 * compile-time constants, so javac inlines them into callers. They must match the app's generated
 * resource table, or lookups get the wrong string or throw.
 */
package com.priterex.resources;

public final class AppResources {
    /**
     * Entries run in ascending ID order, which here matches the names' ASCII order (capital
     * Loading first).
     */
    public static final int Loading                           =     0x7f0d0000;
    public static final int app_name                          =     0x7f0d001d;
    public static final int com_crashlytics_android_build_id  =     0x7f0d001f;
    public static final int default_web_client_id             =     0x7f0d0034;
    public static final int firebase_database_url             =     0x7f0d0036;
    public static final int gameservices_app_misconfigured    =     0x7f0d0038;
    public static final int gameservices_license_failed       =     0x7f0d0039;
    public static final int gameservices_sign_in_failed       =     0x7f0d003a;
    public static final int gcm_defaultSenderId               =     0x7f0d003b;
    public static final int google_api_key                    =     0x7f0d003c;
    public static final int google_app_id                     =     0x7f0d003d;
    public static final int google_crash_reporting_api_key    =     0x7f0d003e;
    public static final int google_storage_bucket             =     0x7f0d003f;
    /**
     * The four np_toolbar IDs are consecutive, covering back, done, forward and reload labels.
     */
    public static final int np_toolbar_back                   =     0x7f0d0044;
    public static final int np_toolbar_done                   =     0x7f0d0045;
    public static final int np_toolbar_forward                =     0x7f0d0046;
    public static final int np_toolbar_reload                 =     0x7f0d0047;
    public static final int project_id                        =     0x7f0d0049;
}
