/*
 * Finds the app's launcher activity through the package manager, starts it with a launcher-style
 * intent, and prints which main views show and what the web view posted.
 */
package com.mirino.piggy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app as Android's launcher does and prints its screen. Not part of the test run:
 * mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostRecordingWebView.class, PiggyActivityTest.ShadowAdvertisingIdClient.class})
public class Launcher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Written before the activity starts; the cloud.url system property overrides the local
        // default.
        Settings.Global.putString(context.getContentResolver(), "bst.bluestacks_cloud_url",
                System.getProperty("cloud.url", "http://127.0.0.1:8080"));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first activity answering MAIN with the launcher category in the app's own
        // package, so the manifest must declare one.
        ActivityInfo info = context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup drives create, start, resume and visibility, as a real launch would.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), main)
                .setup().get();
        System.out.println("Started " + info.name);
        for (String name : new String[]{"mainLayout", "swipeRefreshWidget", "appCenterView", "progressBarLayout", "noInternetLayout"}) {
            // Views are looked up by resource name at run time, so each name must match an id in
            // the app's layouts.
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", info.packageName));
            System.out.println("  " + name + ": " + (view.isShown() ? "visible" : "hidden"));
        }
        // The config's shadows make this web view's shadow a PostRecordingWebView, which kept
        // every postUrl call.
        PostRecordingWebView web = Shadow.extract(activity.findViewById(R.id.appCenterView));
        System.out.println("POST " + web.postedUrls + "\n  body " + web.postedBodies);
    }
}
