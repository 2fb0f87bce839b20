/*
 * Hosts a full-screen WebView that POSTs device and guest data to a cloud page, and exposes a
 * JavaScript bridge named gmApi through which that page drives native actions. onCreate reads the
 * debug flag, inflates the layout, configures the WebView, builds pageUrl from the stored cloud
 * URL and posts loadPostData to it. PiggyWebViewClient then switches between the web view, a
 * progress layout and a no-internet layout depending on whether the load succeeds. JsBridge calls
 * back into the activity to list installed apps, return the advertising ID, open or install apps
 * through the Play Store, start a floating-widget service and store values in the same shared
 * preferences file that fetchAdvertisingId writes. The flags pageError, pendingUpdate and
 * backPressed carry state between the page callbacks, the bridge, the reload controls and
 * onNewIntent.
 */
package com.mirino.piggy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.piggy.info.PiggyInfo;
import com.mirino.piggy.services.FloatWidgetService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import settings.SettingsStore;
import androidx.core.content.ContextCompat;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class PiggyActivity extends Activity {
    private static final String TAG = "com.mirino.piggy." + PiggyActivity.class.getSimpleName();
    private FirebaseAnalytics analytics;
    /**
     * Written on a background thread by fetchAdvertisingId and read by gmGetGoogleAdId, which
     * falls back to the cached preference while this is still null or empty.
     */
    String advertisingId;
    boolean debugMode = false;
    /**
     * Variable to check if some error occurred while loading the page
     */
    boolean pageError = false;
    LinearLayout progressLayout;
    /**
     * Body of the POST sent to pageUrl, rebuilt from PiggyInfo on every reload so the page always
     * receives current values.
     */
    byte[] postData;
    /**
     * Variable to keep track whether some update in guest stats has occured
     */
    boolean pendingUpdate = false;
    /**
     * Set in onCreate before the first load, because shouldOverrideUrlLoading parses it to decide
     * which links stay inside the WebView.
     */
    String pageUrl;
    RelativeLayout noInternetLayout;
    Button reloadButton;
    SwipeRefreshLayout swipeRefreshLayout;
    PiggyWebView webView;
    /**
     * Set once the web app reports a back button press
     */
    boolean backPressed = false;

    class PiggyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Only the cloud's own pages stay here, where gmApi is reachable; other sites open in
            // another app.
            Uri target = Uri.parse(url);
            Uri home = Uri.parse(pageUrl);
            if (TextUtils.equals(target.getScheme(), home.getScheme()) && TextUtils.equals(target.getEncodedAuthority(), home.getEncodedAuthority())) {
                return false;
            }
            openUrlExternally(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (debugMode) {
                Log.d(TAG, "view.getProgress() : " + webView.getProgress());
            }
            // The page is revealed only once it is fully loaded and no error was reported. Without
            // the pageError check, a failed load that still finishes would hide the no-internet
            // layout again.
            if (webView.getProgress() == 100 && !pageError) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                PiggyActivity.this.webView.setVisibility(View.VISIBLE);
                noInternetLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
            if (debugMode) {
                Log.d(TAG, "onPageFinished() called with: view = [" + webView + "], url = [" + url + "]");
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            if (debugMode) {
                Log.d(TAG, "onPageStarted() called with: view = [" + webView + "], url = [" + url + "], favicon = [" + favicon + "]");
            }
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            if (debugMode) {
                Log.d(TAG, "onReceivedError() called with: view = [" + webView + "], request = [" + webResourceRequest + "], error = [" + webResourceError + "]");
            }
            // The swipe layout is hidden along with the page, so after an error only the reload
            // button, which clears pageError, can bring the page back.
            swipeRefreshLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            PiggyActivity.this.webView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            pageError = true;
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // The default handling cancels the load, so pages with certificate errors are not
            // shown. This override only adds debug logging.
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
            if (debugMode) {
                Log.d(TAG, "onReceivedSslError() called with: view = [" + webView + "], handler = [" + sslErrorHandler + "], error = [" + sslError + "]");
            }
        }
    }

    /**
     * Registered as gmApi. Each public method marked with JavascriptInterface can be called from
     * page script, and the WebView runs these calls on its own background thread, not the UI
     * thread.
     */
    private static class JsBridge {
        PiggyActivity activity;

        JsBridge(PiggyActivity piggyActivity) {
            activity = piggyActivity;
        }

        @JavascriptInterface
        public void gmBackButtonPressed() {
            // Only read by onNewIntent, where it forces the activity to be recreated on the next
            // incoming intent. It resets only because recreate builds a fresh instance.
            activity.backPressed = true;
        }

        @JavascriptInterface
        public void gmCloseApp() {
            if (activity.debugMode) {
                Log.d(TAG, "gmCloseApp() called");
            }
            activity.finish();
        }

        @JavascriptInterface
        public String gmGetGoogleAdId() {
            if (activity.advertisingId == null || activity.advertisingId.isEmpty()) {
                if (activity.debugMode) {
                    Log.d(TAG, "gmGetGoogleAdId from sharedPrefs");
                }
                // Returns the last cached ID when the background fetch has not finished or failed,
                // and an empty string if no ID was ever cached.
                return activity.getSharedPreferences("com.mirino.piggy", MODE_PRIVATE).getString("advertising_id", "");
            }
            return activity.advertisingId;
        }

        @JavascriptInterface
        public String gmGetInstalledApps() {
            if (activity.debugMode) {
                Log.d(TAG, "gmGetInstalledApps() called");
            }
            return activity.getInstalledAppsJson();
        }

        @JavascriptInterface
        public void gmInstallAppGoogle(String appIcon, String appName, String playStoreUrl, String packageName) {
            if (activity.debugMode) {
                Log.d(TAG, "gmInstallAppGoogle() called with: appIcon = [" + appIcon + "], appName = [" + appName + "], playStoreUrl = [" + playStoreUrl + "], packageName = [" + packageName + "]");
            }
            // Requests a stats update only on the first install click in this activity instance.
            // Once pendingUpdate is true, later clicks skip the request, while
            // gmUpdateStatsInterval always requests one.
            if (!activity.pendingUpdate) {
                PiggyInfo.requestStatsUpdate(activity);
                activity.pendingUpdate = true;
            }
            activity.openOrInstallApp(packageName);
        }

        @JavascriptInterface
        public void gmOpenGoogleSearch(String query) {
            if (activity.debugMode) {
                Log.d(TAG, "gmOpenGoogleSearch() called with: query = [" + query + "]");
            }
            activity.openPlayStoreSearch(query);
        }

        @JavascriptInterface
        public void gmTakeScreenshot(String packageName, String extraData) {
            // Forwards the package name and the page's extra data unchanged to FloatWidgetService
            // as intent extras.
            Intent addNewViewIntent = new Intent(activity, FloatWidgetService.class);
            addNewViewIntent.putExtra("pkgName", packageName);
            addNewViewIntent.putExtra("extraData", extraData);
            activity.startService(addNewViewIntent);
        }

        @JavascriptInterface
        public void gmUpdateStatsInterval(int interval) {
            if (activity.debugMode) {
                Log.d(TAG, "updateStatsInterval() called");
            }
            // The interval is persisted before the update request, so the stats update it triggers
            // can read the new value.
            activity.getSharedPreferences("com.mirino.piggy", MODE_PRIVATE).edit().putInt("statsInterval", interval).apply();
            PiggyInfo.requestStatsUpdate(activity);
            activity.pendingUpdate = true;
        }

        @JavascriptInterface
        public void openGuestUrl(String url) {
            if (activity.debugMode) {
                Log.d(TAG, "openGuestUrl() called with: url = [" + url + "]");
            }
            activity.openUrlExternally(url);
        }

        @JavascriptInterface
        public void openUrl(String url) {
            if (activity.debugMode) {
                Log.d(TAG, "openUrl() called with: url = [" + url + "]");
            }
            activity.openBstCommandUrl(url);
        }

        @JavascriptInterface
        public void setWebAppVersion(String version) {
            if (activity.debugMode) {
                Log.d(TAG, "setWebAppVersion() called with: url = [" + version + "]");
            }
            activity.getSharedPreferences("com.mirino.piggy", MODE_PRIVATE).edit().putString("piggy_web_app_version", version).apply();
        }
    }

    /**
     * Sends the chosen package as an explicit-package service intent to the home app's affiliate
     * handler. openMarketPage calls it before opening the store.
     */
    private void notifyAffiliateHandler(String packageName) {
        Intent intent = new Intent();
        intent.setPackage("com.mirino.home");
        intent.setAction("com.mirino.home.AFFILIATE_HANDLER_HTML");
        intent.putExtra("app_pkg", packageName);
        intent.putExtra("WINDOWS_SOURCE", "AndroidPiggy");
        startService(intent);
    }

    private String getCloudUrl(Context context) {
        // Falls back to the shown default when the setting is absent, and onCreate appends the
        // page path to the result.
        return SettingsStore.getString(context, "bst.bluestacks_cloud_url", "https://cloud.example");
    }

    private byte[] loadPostData() {
        return PiggyInfo.toQueryBytes(this);
    }

    /**
     * Builds a JSON array with one object per non-system app, for example [{"app_package":"a.b"}].
     * Which apps count as system is decided by PiggyInfo.isNotSystemApp, and an app whose entry
     * throws JSONException is simply left out.
     */
    private String getInstalledAppsJson() {
        JSONArray apps = new JSONArray();
        for (ApplicationInfo applicationInfo : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            JSONObject app = new JSONObject();
            try {
                if (PiggyInfo.isNotSystemApp(applicationInfo)) {
                    app.put("app_package", applicationInfo.packageName);
                    apps.put(app);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (debugMode) {
            Log.d(TAG, "installed apps " + apps.toString());
        }
        return apps.toString();
    }

    private boolean isAppEnabled(String packageName, PackageManager packageManager) {
        try {
            // Returns false both for disabled apps and for packages that are not installed, so
            // openOrInstallApp sends either case to the store.
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fetch the advertising ID and cache it in the shared preferences.
     * Runs on a background thread.
     */
    private void fetchAdvertisingId() {
        AdvertisingIdClient.Info info;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(this);
            advertisingId = info != null ? info.getId() : null;
            Log.d(TAG, "mAdvertisingId : "+advertisingId);
            // Only a non-empty ID is cached, so a failed or empty lookup never overwrites an
            // earlier stored value.
            if (advertisingId != null && !advertisingId.isEmpty())
                getSharedPreferences("com.mirino.piggy", MODE_PRIVATE).edit().putString("advertising_id", advertisingId).apply();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
    }

    private void onReloadClicked(Animation animation, View view) {
        // Clears pageError before reloading; otherwise onPageFinished would keep the page hidden
        // even after a successful retry.
        pageError = false;
        view.startAnimation(animation);
        reloadPage();
    }

    private void reloadPage() {
        postData = loadPostData();
        webView.postUrl(pageUrl, postData);
    }

    /**
     * Tries the store app first through a market URI. If no activity handles it,
     * ActivityNotFoundException sends the user to the web store page instead. The affiliate notice
     * is sent before either attempt.
     */
    private void openMarketPage(String packageName) {
        try {
            notifyAffiliateHandler(packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(webIntent);
        }
    }

    private void openBstCommandUrl(String url) {
        Intent intent = new Intent();
        // Explicit component and action, so the URL is handed to that one service rather than
        // resolved like a browser link.
        intent.setComponent(new ComponentName("com.mirino.BstCommandProcessor", "com.mirino.BstCommandProcessor.BstCommandProcessorService"));
        intent.setAction("openUrl");
        intent.putExtra("url", url);
        startService(intent);
    }

    private void openUrlExternally(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // If no installed activity can view the URL, nothing happens and no exception is thrown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void openPlayStoreSearch(String query) {
        try {
            // The query is URI-encoded, so "puzzle games" becomes q=puzzle%20games. The web
            // fallback also adds c=apps to limit results to apps.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(query)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(query) + "&c=apps"));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(webIntent);
        }
    }

    private void configureWebView() {
        // The client and the gmApi bridge must be installed before onCreate calls postUrl, or the
        // first page would load without URL filtering or the bridge.
        webView.setWebViewClient(new PiggyWebViewClient());
        if (debugMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.addJavascriptInterface(new JsBridge(this), "gmApi");
        webView.clearFormData();
        webView.setBackgroundColor(Color.parseColor("#21243B"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        settings.setSupportMultipleWindows(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLightTouchEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // LOAD_NO_CACHE makes every load and reload fetch fresh content from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    }



    /**
     * Fetches the advertising ID on a background thread, since the
     * lookup may block.
     */
    void loadAdvertisingIdAsync() {
        // Started first in onCreate so the lookup runs while the page loads. It uses the shared
        // AsyncTask executor.
        AsyncTask.execute(this::fetchAdvertisingId);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's own history first, and leaves the activity only when
        // there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadAdvertisingIdAsync();
        debugMode = SettingsStore.getBoolean(getApplicationContext(), "bst.debug.piggy", false);
        if (debugMode) {
            Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        }
        // The title feature has to be requested before setContentView, and every findViewById
        // below depends on the layout being set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.appCenterView);
        progressLayout = findViewById(R.id.progressBarLayout);
        mainLayout = findViewById(R.id.mainLayout);
        noInternetLayout = findViewById(R.id.noInternetLayout);
        reloadButton = findViewById(R.id.reloadWebview);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshWidget);
        // Only portrait orientation gets the alternate background drawable; landscape keeps the
        // layout's own background.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.background_port));
        }
        configureWebView();
        // pageUrl is assigned after configureWebView but before postUrl, since the client reads it
        // as soon as navigation starts.
        pageUrl = getCloudUrl(this) + "/app_player/get_piggy_html";
        postData = loadPostData();
        if (debugMode) {
            Log.d(TAG, "Loading URL :" + pageUrl);
        }
        webView.postUrl(pageUrl, postData);
        Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);

        // The same bounce animation instance is reused for every reload click.
        reloadButton.setOnClickListener(view -> onReloadClicked(loadAnimation, view));
        // Pull-to-refresh reloads without clearing pageError; this is harmless because the swipe
        // layout is only visible when no error is showing.
        swipeRefreshLayout.setOnRefreshListener(this::reloadPage);

        analytics = FirebaseAnalytics.getInstance(this);
        // Analytics is keyed to the guest GUID from PiggyInfo, not to the advertising ID.
        analytics.setUserId(PiggyInfo.getGuid(this));
    }

    FrameLayout mainLayout;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG,"onNewIntent");
        // Recreates when the page flagged a back press, or when exactly one of the old and new
        // intents has extras. For example, an old intent with no extras and a new one with extras
        // triggers a recreate; when neither has extras and no back press was flagged, nothing
        // changes.
        if (backPressed || (getIntent().getExtras() == null ? intent.getExtras() != null : intent.getExtras() == null)) {
            setIntent(intent);
            recreate();
        } else if (!(getIntent().getExtras() == null || intent.getExtras() == null)) {
            boolean oldIntentPackagePresent = getIntent().getExtras().containsKey("package_name");
            Log.d(TAG,"oldIntentPackagePresent "+oldIntentPackagePresent);
            boolean newIntentPackagePresent = intent.getExtras().containsKey("package_name");
            Log.d(TAG,"newIntentPackagePresent "+newIntentPackagePresent);
            // With extras on both intents, recreates when package_name is present in only one, or
            // when the values differ ignoring case. For example, "a.b" versus "A.B" keeps the
            // current page, while "a.b" versus "c.d" reloads it.
            if (oldIntentPackagePresent != newIntentPackagePresent || !getIntent().getExtras().getString("package_name", "").equalsIgnoreCase(intent.getExtras().getString("package_name", ""))) {
                setIntent(intent);
                recreate();
            }
        }
    }

    void openOrInstallApp(String packageName) {
        PackageManager packageManager = getPackageManager();
        if (isAppEnabled(packageName, packageManager)) {
            try {
                // getLaunchIntentForPackage returns null for apps without a launcher activity. The
                // resulting exception is swallowed, so such apps fall through to the store page,
                // just as disabled or missing ones do.
                Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
                launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntentForPackage);
                return;
            } catch (Exception unused) {
            }
        }
        openMarketPage(packageName);
    }
}
