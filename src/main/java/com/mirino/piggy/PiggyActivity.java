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
    String advertisingId;
    boolean debugMode = false;
    /**
     * Variable to check if some error occurred while loading the page
     */
    boolean pageError = false;
    LinearLayout progressLayout;
    byte[] postData;
    /**
     * Variable to keep track whether some update in guest stats has occured
     */
    boolean pendingUpdate = false;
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
        public boolean shouldOverrideUrlLoading(WebView webView, String str) {
            // Only the cloud's own pages stay here, where gmApi is reachable; other sites open in
            // another app.
            Uri url = Uri.parse(str);
            Uri home = Uri.parse(pageUrl);
            if (TextUtils.equals(url.getScheme(), home.getScheme()) && TextUtils.equals(url.getEncodedAuthority(), home.getEncodedAuthority())) {
                return false;
            }
            openUrlExternally(str);
            return true;
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            super.onPageFinished(webView, str);
            if (debugMode) {
                Log.d(TAG, "view.getProgress() : " + webView.getProgress());
            }
            if (webView.getProgress() == 100 && !pageError) {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                PiggyActivity.this.webView.setVisibility(View.VISIBLE);
                noInternetLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
            if (debugMode) {
                Log.d(TAG, "onPageFinished() called with: view = [" + webView + "], url = [" + str + "]");
            }
        }

        @Override
        public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            super.onPageStarted(webView, str, bitmap);
            if (debugMode) {
                Log.d(TAG, "onPageStarted() called with: view = [" + webView + "], url = [" + str + "], favicon = [" + bitmap + "]");
            }
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            if (debugMode) {
                Log.d(TAG, "onReceivedError() called with: view = [" + webView + "], request = [" + webResourceRequest + "], error = [" + webResourceError + "]");
            }
            swipeRefreshLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            PiggyActivity.this.webView.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            pageError = true;
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
            if (debugMode) {
                Log.d(TAG, "onReceivedSslError() called with: view = [" + webView + "], handler = [" + sslErrorHandler + "], error = [" + sslError + "]");
            }
        }
    }

    private static class JsBridge {
        PiggyActivity activity;

        JsBridge(PiggyActivity piggyActivity) {
            activity = piggyActivity;
        }

        @JavascriptInterface
        public void gmBackButtonPressed() {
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
                return activity.getSharedPreferences("com.mirino.piggy", 0).getString("advertising_id", "");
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
        public void gmInstallAppGoogle(String str, String str2, String str3, String str4) {
            if (activity.debugMode) {
                Log.d(TAG, "gmInstallAppGoogle() called with: appIcon = [" + str + "], appName = [" + str2 + "], playStoreUrl = [" + str3 + "], packageName = [" + str4 + "]");
            }
            if (!activity.pendingUpdate) {
                PiggyInfo.requestStatsUpdate(activity);
                activity.pendingUpdate = true;
            }
            activity.openOrInstallApp(str4);
        }

        @JavascriptInterface
        public void gmOpenGoogleSearch(String str) {
            if (activity.debugMode) {
                Log.d(TAG, "gmOpenGoogleSearch() called with: query = [" + str + "]");
            }
            activity.openPlayStoreSearch(str);
        }

        @JavascriptInterface
        public void gmTakeScreenshot(String str, String str2) {
            Intent addNewViewIntent = new Intent(activity, FloatWidgetService.class);
            addNewViewIntent.putExtra("pkgName", str);
            addNewViewIntent.putExtra("extraData", str2);
            activity.startService(addNewViewIntent);
        }

        @JavascriptInterface
        public void gmUpdateStatsInterval(int i) {
            if (activity.debugMode) {
                Log.d(TAG, "updateStatsInterval() called");
            }
            activity.getSharedPreferences("com.mirino.piggy", 0).edit().putInt("statsInterval", i).apply();
            PiggyInfo.requestStatsUpdate(activity);
            activity.pendingUpdate = true;
        }

        @JavascriptInterface
        public void openGuestUrl(String str) {
            if (activity.debugMode) {
                Log.d(TAG, "openGuestUrl() called with: url = [" + str + "]");
            }
            activity.openUrlExternally(str);
        }

        @JavascriptInterface
        public void openUrl(String str) {
            if (activity.debugMode) {
                Log.d(TAG, "openUrl() called with: url = [" + str + "]");
            }
            activity.openBstCommandUrl(str);
        }

        @JavascriptInterface
        public void setWebAppVersion(String str) {
            if (activity.debugMode) {
                Log.d(TAG, "setWebAppVersion() called with: url = [" + str + "]");
            }
            activity.getSharedPreferences("com.mirino.piggy", 0).edit().putString("piggy_web_app_version", str).apply();
        }
    }

    private void notifyAffiliateHandler(String str) {
        Intent intent = new Intent();
        intent.setPackage("com.mirino.home");
        intent.setAction("com.mirino.home.AFFILIATE_HANDLER_HTML");
        intent.putExtra("app_pkg", str);
        intent.putExtra("WINDOWS_SOURCE", "AndroidPiggy");
        startService(intent);
    }

    private String getCloudUrl(Context context) {
        return SettingsStore.getString(context, "bst.bluestacks_cloud_url", "https://cloud.example");
    }

    private byte[] loadPostData() {
        return PiggyInfo.toQueryBytes(this);
    }

    private String getInstalledAppsJson() {
        JSONArray jSONArray = new JSONArray();
        for (ApplicationInfo applicationInfo : getPackageManager().getInstalledApplications(128)) {
            JSONObject jSONObject = new JSONObject();
            try {
                if (PiggyInfo.isNotSystemApp(applicationInfo)) {
                    jSONObject.put("app_package", applicationInfo.packageName);
                    jSONArray.put(jSONObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (debugMode) {
            Log.d(TAG, "installed apps " + jSONArray.toString());
        }
        return jSONArray.toString();
    }

    private boolean isAppEnabled(String str, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(str, 0).enabled;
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
            if (advertisingId != null && !advertisingId.isEmpty())
                getSharedPreferences("com.mirino.piggy", 0).edit().putString("advertising_id", advertisingId).apply();
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
    }

    private void onReloadClicked(Animation animation, View view) {
        pageError = false;
        view.startAnimation(animation);
        reloadPage();
    }

    private void reloadPage() {
        postData = loadPostData();
        webView.postUrl(pageUrl, postData);
    }

    private void openMarketPage(String str) {
        try {
            notifyAffiliateHandler(str);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + str));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + str));
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent2);
        }
    }

    private void openBstCommandUrl(String str) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.mirino.BstCommandProcessor", "com.mirino.BstCommandProcessor.BstCommandProcessorService"));
        intent.setAction("openUrl");
        intent.putExtra("url", str);
        startService(intent);
    }

    private void openUrlExternally(String str) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void openPlayStoreSearch(String str) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(str)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=" + Uri.encode(str) + "&c=apps"));
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent2);
        }
    }

    private void configureWebView() {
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
        AsyncTask.execute(this::fetchAdvertisingId);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        loadAdvertisingIdAsync();
        debugMode = SettingsStore.getBoolean(getApplicationContext(), "bst.debug.piggy", false);
        if (debugMode) {
            Log.d(TAG, "onCreate() called with: savedInstanceState = [" + bundle + "]");
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.appCenterView);
        progressLayout = findViewById(R.id.progressBarLayout);
        mainLayout = findViewById(R.id.mainLayout);
        noInternetLayout = findViewById(R.id.noInternetLayout);
        reloadButton = findViewById(R.id.reloadWebview);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshWidget);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainLayout.setBackground(ContextCompat.getDrawable(this,R.drawable.background_port));
        }
        configureWebView();
        pageUrl = getCloudUrl(this) + "/app_player/get_piggy_html";
        postData = loadPostData();
        if (debugMode) {
            Log.d(TAG, "Loading URL :" + pageUrl);
        }
        webView.postUrl(pageUrl, postData);
        Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);

        reloadButton.setOnClickListener(view -> onReloadClicked(loadAnimation, view));
        swipeRefreshLayout.setOnRefreshListener(this::reloadPage);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setUserId(PiggyInfo.getGuid(this));
    }

    FrameLayout mainLayout;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG,"onNewIntent");
        if (backPressed || (getIntent().getExtras() == null ? intent.getExtras() != null : intent.getExtras() == null)) {
            setIntent(intent);
            recreate();
        } else if (!(getIntent().getExtras() == null || intent.getExtras() == null)) {
            boolean containsKey = getIntent().getExtras().containsKey("package_name");
            Log.d(TAG,"oldIntentPackagePresent "+containsKey);
            boolean containsKey2 = intent.getExtras().containsKey("package_name");
            Log.d(TAG,"newIntentPackagePresent "+containsKey2);
            if (containsKey != containsKey2 || !getIntent().getExtras().getString("package_name", "").equalsIgnoreCase(intent.getExtras().getString("package_name", ""))) {
                setIntent(intent);
                recreate();
            }
        }
    }

    void openOrInstallApp(String str) {
        PackageManager packageManager = getPackageManager();
        if (isAppEnabled(str, packageManager)) {
            try {
                Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(str);
                launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntentForPackage);
                return;
            } catch (Exception unused) {
            }
        }
        openMarketPage(str);
    }
}
