/*
 * Wraps a Context to answer package, permission and caller-identity questions through its
 * PackageManager. The instant-app check takes one of two paths: when the call comes from this
 * process's own uid it defers to InstantAppDetector, and otherwise it resolves the calling uid to
 * a package name. The package-to-uid check uses AppOpsManager on KitKat and later, and on older
 * releases it scans the uid's package list.
 */
package app.piggy.instant;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Process;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageHelper {
    protected final Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    /**
     * Inside an incoming IPC this checks the calling process, and otherwise it checks this app's
     * own permissions.
     */
    public int checkPermission(String permission) {
        return context.checkCallingOrSelfPermission(permission);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * Takes two PackageManager lookups, and throws NameNotFoundException when the package isn't
     * installed.
     */
    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public boolean isCallerInstantApp() {
        // Outside any IPC the calling uid equals this process's uid, so local calls take the
        // cached detector path.
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppDetector.isInstantApp(context);
        }
        if (PlatformVersion.isAtLeastO()) {
            String nameForUid = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (nameForUid != null) {
                return context.getPackageManager().isInstantApp(nameForUid);
            }
        }
        // Before O, or when the uid resolves to no name, a foreign caller is reported as not
        // instant.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOfUid(int uid, String packageName) {
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager != null) {
                    // checkPackage throws SecurityException when the package doesn't belong to the
                    // uid, and that exception becomes false.
                    appOpsManager.checkPackage(uid, packageName);
                    return true;
                }
                // A missing AppOpsManager throws an uncaught NullPointerException rather than
                // returning false.
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            } catch (SecurityException unused) {
                return false;
            }
        } else {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            // A null package name, or a uid with no packages, returns false without scanning.
            if (!(packageName == null || packagesForUid == null)) {
                for (int i = 0; i < packagesForUid.length; i++) {
                    if (packageName.equals(packagesForUid[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
