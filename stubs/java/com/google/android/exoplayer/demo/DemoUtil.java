/*
 * Stand-in for the ExoPlayer r1 demo's DemoUtil (not served by any registry here).
 */
package com.google.android.exoplayer.demo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Builds a user agent from package name, version and Android release, and installs a cookie
 * manager unless one is set.
 */
public class DemoUtil {
    public static String getUserAgent(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return context.getPackageName() + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    public static void setDefaultCookieManager() {
        if (!(CookieHandler.getDefault() instanceof CookieManager))
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
    }
}
