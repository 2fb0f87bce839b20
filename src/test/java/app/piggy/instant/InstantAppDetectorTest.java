/*
 * Shows that InstantAppDetector works its answer out once per application context: a later change
 * to the package flags goes unseen for the same application, while a context that is its own
 * application context gets a fresh answer.
 */
package app.piggy.instant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstantAppDetectorTest {
    @Test
    public void answerIsKeptPerApplicationContext() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(InstantAppDetector.isInstantApp(app));

        // Marks the app's own package as instant directly in Robolectric's package data, without
        // reinstalling it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        assertFalse("kept for the same application context", InstantAppDetector.isInstantApp(app));

        // Because this wrapper returns itself as its application context, it counts as a separate
        // application.
        Context otherApplication = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        assertTrue("worked out again for another", InstantAppDetector.isInstantApp(otherApplication));
    }
}
