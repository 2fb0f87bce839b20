/*
 * Reports whether the running app is an instant app and caches the answer in static fields keyed
 * by the application context. On Android O and later it asks PackageManager. On older releases it
 * checks whether the instant-apps runtime class can be loaded.
 */
package app.piggy.instant;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppDetector {
    private static Context appContext;
    /**
     * Null means no answer has been computed for appContext yet.
     */
    private static Boolean cachedInstant;

    /**
     * Synchronized so the two static fields are always read and updated as a pair.
     */
    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        // A cached answer is reused only for the same application context, and a different context
        // forces a fresh check.
        if (applicationContext == appContext && appContext != null && cachedInstant != null) {
            return cachedInstant.booleanValue();
        }
        cachedInstant = null;
        if (PlatformVersion.isAtLeastO()) {
            cachedInstant = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        } else {
            try {
                // Loading succeeds only when the runtime class is on this context's class path,
                // and that success is the sign of an instant app.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstant = Boolean.TRUE;
            } catch (ClassNotFoundException unused) {
                cachedInstant = Boolean.FALSE;
            }
        }
        appContext = applicationContext;
        return cachedInstant.booleanValue();
    }
}
