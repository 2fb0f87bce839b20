/*
 * Drives PiggyActivity through Robolectric with player settings preset and checks what it posts,
 * shows and starts. A recording web view shadow keeps each page post, a shadow advertising-id
 * client answers one id, and the page's gmApi bridge is called by reflection as the web app would
 * call it. Started activities and services are read back one at a time from the application
 * shadow, and fake apps and viewers are registered in the shadow package manager so that intent
 * resolution has something to find.
 */
package com.mirino.piggy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirino.piggy.services.FloatWidgetService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostRecordingWebView.class, PiggyActivityTest.ShadowAdvertisingIdClient.class})
public class PiggyActivityTest {
    /** The device's advertising-id service, which Robolectric lacks: it answers one id. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        /**
         * Every advertising-id lookup in these tests answers this id, with the limit-ad-tracking
         * flag off.
         */
        static final String ID = "ad-id-1";

        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info(ID, false);
        }
    }

    private Application app;
    // start and recreatedBy replace controller and activity, so tests always read the current
    // instance.
    private ActivityController<PiggyActivity> controller;
    private PiggyActivity activity;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // Makes startActivity fail when no activity resolves the intent, so the tests can tell
        // whether a viewer was needed and found.
        shadowOf(app).checkActivities(true);
        // Settings are written before the activity starts because the launch reads them into its
        // first post; keys not set here come out empty in that post.
        setting("bst.bluestacks_cloud_url", "http://127.0.0.1:9");
        setting("bst.oem", "acme");
        setting("bst.guid", "guid-1");
        setting("bst.country", "FR");
        setting("bst.status.session_id", "s-7");
        start(new Intent(app, PiggyActivity.class));
    }

    private void setting(String key, String value) {
        Settings.Global.putString(app.getContentResolver(), key, value);
    }

    private void start(Intent intent) {
        // setup runs create, start, resume and visibility, so the first page post has happened by
        // the time it returns.
        controller = Robolectric.buildActivity(PiggyActivity.class, intent).setup();
        activity = controller.get();
    }

    private PostRecordingWebView web() {
        // Because of this class's shadow config, the web view's shadow is a PostRecordingWebView.
        return Shadow.extract(activity.webView);
    }

    private String lastBody() {
        List<String> bodies = web().postedBodies;
        // Throws if nothing has been posted yet.
        return bodies.get(bodies.size() - 1);
    }

    /** Calls the bridge as the page does, by name. */
    private Object js(String name, Object... args) throws Exception {
        // The bridge object the activity added under the name gmApi, which the page script calls.
        Object bridge = web().getJavascriptInterface("gmApi");
        // Takes the first declared method with that name, so overloads are not told apart; the
        // arguments must fit its parameters, with Integer unboxing to int included.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // The bridge class or its methods may not be public.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent nextActivity() {
        // Each call removes the intent it returns from the recorded queue; null means nothing more
        // was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private void installApp(String packageName, int flags, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A launcher activity lets the package manager build a launch intent for the package;
        // without one the app is installed but cannot be opened.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    // Registers one activity that accepts VIEW with the default category for the scheme, so view
    // intents with that scheme resolve while other schemes still fail.
    private void addViewer(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ComponentName viewer = new ComponentName("com.viewer." + scheme, "com.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void launchPostsPlayerInfoFullScreen() throws Exception {
        // One post only, to the page path under the cloud url.
        assertEquals(List.of("http://127.0.0.1:9/app_player/get_piggy_html"), web().postedUrls);
        // The body is form encoded and lists all sixteen keys in a fixed order; unset settings
        // give empty values, and session_id comes from bst.status.session_id.
        assertEquals("oem=acme&player_version=&guid=guid-1&locale=&bluestacks_account_id=&country=FR"
                + "&machine_id=&version_machine_id=&android_id=&android_image=&instance=&campaign_hash="
                + "&install_id=&piggy_webapp_version=&hypervisor=&session_id=s-7", lastBody());
        assertNotNull(web().getJavascriptInterface("gmApi"));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Until the page finishes, the progress view shows and the no-internet view stays gone.
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        assertEquals(View.GONE, activity.noInternetLayout.getVisibility());
        // In portrait the main layout gets a bitmap background; the landscape test expects none.
        assertTrue(activity.mainLayout.getBackground() instanceof BitmapDrawable);
        // Analytics takes the player's guid as its user id.
        assertEquals("guid-1", FirebaseAnalytics.getInstance(activity).getUserId());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeepsPlainBackground() {
        // The same launch under the land qualifier leaves the main layout without a background.
        assertNull(activity.mainLayout.getBackground());
    }

    /** A main-frame GET of the url, as the web view asks its client. */
    private WebResourceRequest request(String url) {
        // Every call except getUrl answers false.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : false);
    }

    @Test
    public void pageOutcomeAndReload() throws Exception {
        WebResourceRequest request = request("http://127.0.0.1:9/app_player/get_piggy_html");
        WebResourceError offline = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "offline";
            }
        };
        // A host-lookup failure swaps the web view for the no-internet view and hides the progress
        // view.
        web().getWebViewClient().onReceivedError(activity.webView, request, offline);
        assertEquals(View.VISIBLE, activity.noInternetLayout.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());

        // getProgress now answers 100, so the page reads as fully loaded, yet the recorded error
        // still wins.
        web().progress = 100;
        web().getWebViewClient().onPageFinished(activity.webView, "u");
        assertEquals("an error page stays", View.VISIBLE, activity.noInternetLayout.getVisibility());

        // Reload clears the error flag, starts an animation on the button and posts the page a
        // second time.
        activity.reloadButton.performClick();
        assertFalse(activity.pageError);
        assertNotNull(activity.reloadButton.getAnimation());
        assertEquals(2, web().postedUrls.size());
        // With no error recorded, finishing shows the web view and hides both other layouts.
        web().getWebViewClient().onPageFinished(activity.webView, "u");
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.noInternetLayout.getVisibility());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());

        // SwipeRefreshLayout offers no getter for its refresh listener, so the private mListener
        // field is read in order to fire a pull-to-refresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefreshLayout)).onRefresh();
        assertEquals(3, web().postedUrls.size());
        // The third post repeats the first body exactly, since no setting changed in between.
        assertEquals(web().postedBodies.get(0), lastBody());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        // While the history can go back, a back press steps back once and the activity stays;
        // otherwise it finishes.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web().setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Delivers the intent and tells whether the activity was recreated. */
    private boolean recreatedBy(Intent intent) {
        PiggyActivity before = activity;
        controller.newIntent(intent);
        // Runs what onNewIntent posted to the main thread, such as a recreate, before the
        // instances are compared.
        shadowOf(Looper.getMainLooper()).idle();
        // After a recreate the controller hands back the new instance.
        activity = controller.get();
        return activity != before;
    }

    private Intent forPackage(String packageName) {
        // The package_name extra is what decides whether a new intent names another page.
        return new Intent(app, PiggyActivity.class).putExtra("package_name", packageName);
    }

    @Test
    public void newIntentRecreatesOnlyForAnotherPage() throws Exception {
        Intent plain = new Intent(app, PiggyActivity.class);
        // Recreation happens only when the page changes: extras appearing or vanishing, a
        // different package_name, or any intent after the web app's back press.
        assertFalse("no extras before or after", recreatedBy(plain));
        assertTrue("extras appear", recreatedBy(forPackage("a.b")));
        // The recreated activity has its own web view shadow, so its first post is the only one
        // recorded.
        assertEquals("the new activity posts the page", 1, web().postedUrls.size());

        start(forPackage("a.b"));
        // Package names compare without regard to letter case, so A.B counts as a.b.
        assertFalse("the same package", recreatedBy(forPackage("A.B")));
        assertTrue("another package", recreatedBy(forPackage("c.d")));

        start(forPackage("a.b"));
        // After the web app's back press, even the same package recreates on the next intent.
        js("gmBackButtonPressed");
        assertTrue("after the web app's back press", recreatedBy(forPackage("a.b")));

        start(forPackage("a.b"));
        assertTrue("extras vanish", recreatedBy(plain));

        start(new Intent(app, PiggyActivity.class).putExtra("other", 1));
        // Extras that lack package_name on both sides count as no page change.
        assertFalse("extras without a package", recreatedBy(new Intent(app, PiggyActivity.class).putExtra("other", 2)));
    }

    @Test
    public void advertisingIdIsStoredAndServed() throws Exception {
        String id = ShadowAdvertisingIdClient.ID;
        // The id arrives from a background thread, so the preferences are polled every 20 ms for
        // up to five seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (!id.equals(prefs("advertising_id")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(id, prefs("advertising_id"));
        assertEquals(id, js("gmGetGoogleAdId"));

        // With the field cleared, the bridge falls back to the value stored in preferences.
        activity.advertisingId = null;
        app.getSharedPreferences("com.mirino.piggy", 0).edit().putString("advertising_id", "stored").apply();
        assertEquals("stored", js("gmGetGoogleAdId"));
    }

    private String prefs(String key) {
        // Mode 0 is private mode, the same preferences file the activity stores the id in.
        return app.getSharedPreferences("com.mirino.piggy", 0).getString(key, null);
    }

    @Test
    public void installedAppsLeaveOutSystemApps() throws Exception {
        installApp("com.user.game", 0, false);
        // Both the system flag and the updated-system flag keep an app out, so only the plain user
        // app appears.
        installApp("com.vendor.system", ApplicationInfo.FLAG_SYSTEM, false);
        installApp("com.vendor.updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, false);
        // Each app is an object holding only app_package; the parse below throws if the text is
        // not a JSON array.
        String json = js("gmGetInstalledApps").toString();
        assertTrue(json, json.contains("{\"app_package\":\"com.user.game\"}"));
        assertFalse(json, json.contains("com.vendor"));
        new JSONArray(json);
    }

    @Test
    public void installAppOpensInstalledElseMarket() throws Exception {
        installApp("com.user.game", 0, true);
        js("gmInstallAppGoogle", "icon", "Game", "url", "com.user.game");
        // An installed app gets a stats-interval update of 900 and is opened through its launcher
        // activity.
        Intent stats = nextService();
        assertEquals("updateStatsInterval", stats.getAction());
        assertEquals(900, stats.getIntExtra("statsInterval", 0));
        assertEquals("com.user.game", nextActivity().getComponent().getPackageName());

        // With only an https viewer the market link cannot resolve, so the store's web details
        // page opens and the affiliate handler is told the package.
        addViewer("https");
        js("gmInstallAppGoogle", "icon", "Other", "url", "com.not.here");
        assertEquals("https://play.google.com/store/apps/details?id=com.not.here", nextActivity().getDataString());
        Intent affiliate = nextService();
        assertEquals("com.mirino.home.AFFILIATE_HANDLER_HTML", affiliate.getAction());
        assertEquals("com.mirino.home", affiliate.getPackage());
        assertEquals("com.not.here", affiliate.getStringExtra("app_pkg"));
        // This second call sends no stats update, only the affiliate intent.
        assertNull("one stats update", nextService());

        // Once a market viewer exists, the market link is used instead of the web page.
        addViewer("market");
        js("gmInstallAppGoogle", "icon", "Other", "url", "com.not.here");
        assertEquals("market://details?id=com.not.here", nextActivity().getDataString());
    }

    @Test
    public void searchOpensMarketElseStore() throws Exception {
        addViewer("https");
        // Search follows the same order: the market link when something can view it, else the
        // store's web search for apps.
        js("gmOpenGoogleSearch", "cards");
        assertEquals("https://play.google.com/store/search?q=cards&c=apps", nextActivity().getDataString());
        addViewer("market");
        js("gmOpenGoogleSearch", "cards");
        assertEquals("market://search?q=cards", nextActivity().getDataString());
    }

    @Test
    public void statsIntervalIsStoredAndSent() throws Exception {
        js("gmUpdateStatsInterval", 60);
        Intent stats = nextService();
        assertEquals(new ComponentName("com.mirino.BstCommandProcessor",
                "com.mirino.BstCommandProcessor.BstCommandProcessorService"), stats.getComponent());
        assertEquals("updateStatsInterval", stats.getAction());
        assertEquals(60, stats.getIntExtra("statsInterval", 0));
    }

    @Test
    public void urlsGoToAViewerOrTheCommandProcessor() throws Exception {
        // With no viewer registered, no activity start is recorded and the call still returns
        // normally.
        js("openGuestUrl", "https://example.org/x");
        assertNull("no app can view it", nextActivity());
        addViewer("https");
        js("openGuestUrl", "https://example.org/x");
        assertEquals("https://example.org/x", nextActivity().getDataString());

        // openUrl sends the url to the command processor in a service intent.
        js("openUrl", "https://example.org/y");
        Intent open = nextService();
        assertEquals("openUrl", open.getAction());
        assertEquals("com.mirino.BstCommandProcessor", open.getComponent().getPackageName());
        assertEquals("https://example.org/y", open.getStringExtra("url"));
    }

    @Test
    public void linksToOtherSitesOpenOutside() {
        addViewer("https");
        WebViewClient client = web().getWebViewClient();
        // A link on the cloud host stays in the web view, so nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("http://127.0.0.1:9/app_player/help")));
        assertNull(nextActivity());
        // A link to another host is taken away from the web view and opened by a viewer.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/x")));
        assertEquals("https://example.org/x", nextActivity().getDataString());
    }

    @Test
    public void webAppVersionReachesTheNextPost() throws Exception {
        js("setWebAppVersion", "3.1.4");
        activity.reloadButton.performClick();
        // The version the page set is sent in later posts; it sits mid-body, so ampersands
        // surround it.
        assertTrue(lastBody(), lastBody().contains("&piggy_webapp_version=3.1.4&"));
    }

    @Test
    public void closeAndScreenshot() throws Exception {
        // The second argument passes through unchanged as the extraData extra.
        js("gmTakeScreenshot", "com.user.game", "{\"a\":1}");
        Intent screenshot = nextService();
        assertEquals(FloatWidgetService.class.getName(), screenshot.getComponent().getClassName());
        assertEquals("com.user.game", screenshot.getStringExtra("pkgName"));
        assertEquals("{\"a\":1}", screenshot.getStringExtra("extraData"));

        js("gmCloseApp");
        assertTrue(activity.isFinishing());
    }
}
