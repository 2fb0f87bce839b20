/*
 * Runs PackageHelper against Robolectric's package manager for the app's own package and for an
 * unknown one, covering permission checks, application and package info, the label, the
 * instant-app answer and uid ownership.
 */
package app.piggy.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageHelperTest {
    @Test
    public void looksUpPackagesAndCallers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String own = app.getPackageName();
        PackageHelper helper = new PackageHelper(app);

        // Only INTERNET is granted here, so CAMERA reads as denied.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkPermission(Manifest.permission.INTERNET));
        assertEquals(PackageManager.PERMISSION_DENIED, helper.checkPermission(Manifest.permission.CAMERA));

        assertEquals(own, helper.getApplicationInfo(own, 0).packageName);
        assertEquals("Piggy", helper.getApplicationLabel(own).toString());
        assertEquals(own, helper.getPackageInfo(own, 0).packageName);
        // Every lookup of an unknown package throws NameNotFoundException instead of returning
        // null.
        assertThrows(PackageManager.NameNotFoundException.class, () -> helper.getApplicationInfo("no.such", 0));
        assertThrows(PackageManager.NameNotFoundException.class, () -> helper.getApplicationLabel("no.such"));
        assertThrows(PackageManager.NameNotFoundException.class, () -> helper.getPackageInfo("no.such", 0));

        // The helper must agree with the detector for the same context, whatever that answer is.
        assertEquals(InstantAppDetector.isInstantApp(app), helper.isCallerInstantApp());

        // Process.myUid is the test process's uid, which owns the app's own package but not an
        // unknown name.
        assertTrue(helper.isPackageOfUid(Process.myUid(), own));
        assertFalse(helper.isPackageOfUid(Process.myUid(), "no.such"));
    }
}
