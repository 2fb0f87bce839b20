/*
 * Produces two wire forms of one set of installation and device identifiers: a UTF-8 query string
 * via toQueryBytes and a JSON string via toJson. Both are built from the same per-field getters,
 * and each of those getters returns an empty string when its key was never stored. The two forms
 * differ in their fields: only the query string carries the web app version and session id, and
 * only the JSON carries the advertising id. The class keeps no state of its own, so every call
 * reads storage again. It also holds screen-geometry helpers that read the system display metrics,
 * a service request that pushes the stored stats interval, and a system-app flag test.
 */
package app.piggy.info;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.mirino.piggy.PiggyActivity;
import com.google.gson.JsonObject;

import settings.SettingsStore;

import java.nio.charset.StandardCharsets;

/**
 * Gathers device and player identifiers as query-string bytes or as JSON. Most values come from
 * bst.* keys in SettingsStore, and the rest from the "com.mirino.piggy" shared preferences.
 */
public class PiggyInfo {
    /**
     * Fields come out in a fixed order and each value is appended as stored, so a missing key
     * still produces its name with an empty value: an unset oem gives "oem=&player_version=...".
     */
    public static byte[] toQueryBytes(PiggyActivity piggyActivity) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("oem=").append(getOem(piggyActivity));
        stringBuilder.append("&player_version=").append(getVersion(piggyActivity));
        stringBuilder.append("&guid=").append(getGuid(piggyActivity));
        stringBuilder.append("&locale=").append(getLocale(piggyActivity));
        stringBuilder.append("&bluestacks_account_id=").append(getBluestacksAccountId(piggyActivity));
        stringBuilder.append("&country=").append(getCountry(piggyActivity));
        stringBuilder.append("&machine_id=").append(getMachineId(piggyActivity));
        stringBuilder.append("&version_machine_id=").append(getVersionMachineId(piggyActivity));
        stringBuilder.append("&android_id=").append(getAndroidId(piggyActivity));
        stringBuilder.append("&android_image=").append(getAndroidImage(piggyActivity));
        stringBuilder.append("&instance=").append(getInstance(piggyActivity));
        stringBuilder.append("&campaign_hash=").append(getCampaignHash(piggyActivity));
        stringBuilder.append("&install_id=").append(getInstallId(piggyActivity));
        stringBuilder.append("&piggy_webapp_version=").append(getWebAppVersion(piggyActivity));
        stringBuilder.append("&hypervisor=").append(getHypervisor(piggyActivity));
        stringBuilder.append("&session_id=").append(getSessionId(piggyActivity));
        // The UTF-8 encoding turns any non-ASCII character in a stored value into several bytes.
        return stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Scale of the screen's long side relative to 1920 pixels.
    public static float getScreenScale() {
        float longSide;
        Resources resources = Resources.getSystem();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Choosing the wider dimension always yields the long side: 1280x720 and 720x1280 both
        // give 1280, so the scale is 1280 / 1920 ≈ 0.667.
        if (isLandscape()) {
            longSide = displayMetrics.widthPixels;
        } else {
            longSide = displayMetrics.heightPixels;
        }
        // longSide is a float, so this is float division and the result keeps its fraction instead
        // of truncating to 0.
        return longSide / 1920;
    }

    /**
     * Returns the inverse of density relative to 240 dpi, so 240 dpi gives 1.0 and 480 dpi gives
     * 0.5.
     */
    public static float getDpiScale() {
        Resources resources = Resources.getSystem();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The float numerator makes this float division, so a densityDpi of 0 yields Infinity
        // rather than throwing.
        return 240.0F / displayMetrics.densityDpi;
    }

    /**
     * Reads the system-wide display metrics rather than any activity's, and a square screen counts
     * as not landscape.
     */
    public static boolean isLandscape() {
        Resources resources = Resources.getSystem();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        return width > height;
    }

    /**
     * Gson escapes the values when it writes the JSON text, and a missing setting appears as an
     * empty string rather than being left out.
     */
    public static String toJson(Context context) {
        JsonObject json = new JsonObject();
        json.addProperty("android_id", getAndroidId(context));
        json.addProperty("android_image", getAndroidImage(context));
        json.addProperty("bluestacks_account_id", getBluestacksAccountId(context));
        json.addProperty("campaign_hash", getCampaignHash(context));
        json.addProperty("country", getCountry(context));
        json.addProperty("guid", getGuid(context));
        json.addProperty("hypervisor", getHypervisor(context));
        json.addProperty("install_id", getInstallId(context));
        json.addProperty("instance", getInstance(context));
        json.addProperty("locale", getLocale(context));
        json.addProperty("machine_id", getMachineId(context));
        json.addProperty("oem", getOem(context));
        json.addProperty("player_version", getVersion(context));
        json.addProperty("version_machine_id", getVersionMachineId(context));
        // Unlike the other fields, the advertising id comes from the app's own shared preferences
        // and falls back to "" when it was never saved.
        json.addProperty("android_google_ad_id", context.getSharedPreferences("com.mirino.piggy", Context.MODE_PRIVATE).getString("advertising_id", ""));
        return json.toString();
    }

    public static void requestStatsUpdate(Context context) {
        Intent intent = new Intent();
        // The explicit component targets a service in a different package, so delivery depends on
        // that package being installed.
        intent.setComponent(new ComponentName("com.mirino.BstCommandProcessor", "com.mirino.BstCommandProcessor.BstCommandProcessorService"));
        intent.setAction("updateStatsInterval");
        // Falls back to 900 when no interval has been stored, and the number is passed through
        // unchanged for the receiving service to interpret.
        int statsInterval = context.getSharedPreferences("com.mirino.piggy", Context.MODE_PRIVATE).getInt("statsInterval", 900);
        intent.putExtra("statsInterval", statsInterval);
        context.startService(intent);
    }

    public static String getAndroidId(Context context) {
        return SettingsStore.getString(context, "bst.android_id", "");
    }

    public static String getAndroidImage(Context context) {
        return SettingsStore.getString(context, "bst.android_image", "");
    }

    public static String getBluestacksAccountId(Context context) {
        return SettingsStore.getString(context, "bst.bluestacks_account_id", "");
    }

    public static String getCampaignHash(Context context) {
        return SettingsStore.getString(context, "bst.campaign_hash", "");
    }

    public static String getCountry(Context context) {
        return SettingsStore.getString(context, "bst.country", "");
    }

    public static String getGuid(Context context) {
        return SettingsStore.getString(context, "bst.guid", "");
    }

    /**
     * This key and the session id key sit under bst.status., while the other getters read plain
     * bst. keys.
     */
    public static String getHypervisor(Context context) {
        return SettingsStore.getString(context, "bst.status.hypervisor", "");
    }

    public static String getInstallId(Context context) {
        return SettingsStore.getString(context, "bst.install_id", "");
    }

    public static String getInstance(Context context) {
        return SettingsStore.getString(context, "bst.instance", "");
    }

    public static String getLocale(Context context) {
        return SettingsStore.getString(context, "bst.locale", "");
    }

    public static String getMachineId(Context context) {
        return SettingsStore.getString(context, "bst.machine_id", "");
    }

    public static String getOem(Context context) {
        return SettingsStore.getString(context, "bst.oem", "");
    }

    public static String getSessionId(Context context) {
        return SettingsStore.getString(context, "bst.status.session_id", "");
    }

    public static String getVersion(Context context) {
        return SettingsStore.getString(context, "bst.version", "");
    }

    public static String getVersionMachineId(Context context) {
        return SettingsStore.getString(context, "bst.version_machine_id", "");
    }

    /**
     * Reads the app's shared preferences instead of SettingsStore, like the advertising id in
     * toJson.
     */
    public static String getWebAppVersion(Context context) {
        return context.getSharedPreferences("com.mirino.piggy", Context.MODE_PRIVATE).getString("piggy_web_app_version", "");
    }

    /**
     * Returns true only when neither flag is set, so a preinstalled app that has been updated
     * still counts as a system app.
     */
    public static boolean isNotSystemApp(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
    }
}
