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
     * Builds "oem=...&player_version=...&...&session_id=..." in this fixed key order. Values are
     * appended exactly as stored, so an absent setting still yields its key with an empty value,
     * such as "&guid=". Unlike toJson, this adds piggy_webapp_version and session_id and leaves
     * out android_google_ad_id.
     */
    public static byte[] toQueryBytes(PiggyActivity piggyActivity) {
        String str = "oem=";
        String string_oem = getOem(piggyActivity);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str);
        stringBuilder.append(string_oem);
        str = "&player_version=";
        stringBuilder.append(str);
        String string_version = getVersion(piggyActivity);
        stringBuilder.append(string_version);
        str = "&guid=";
        stringBuilder.append(str);
        String string_guid = getGuid(piggyActivity);
        stringBuilder.append(string_guid);
        str = "&locale=";
        stringBuilder.append(str);
        String string_locale = getLocale(piggyActivity);
        stringBuilder.append(string_locale);
        str = "&bluestacks_account_id=";
        stringBuilder.append(str);
        String string_bluestacks_account_id = getBluestacksAccountId(piggyActivity);
        stringBuilder.append(string_bluestacks_account_id);
        str = "&country=";
        stringBuilder.append(str);
        // This variable is reused from here on and holds country, machine_id and
        // version_machine_id, not the account id.
        string_bluestacks_account_id = getCountry(piggyActivity);
        stringBuilder.append(string_bluestacks_account_id);
        str = "&machine_id=";
        stringBuilder.append(str);
        string_bluestacks_account_id = getMachineId(piggyActivity);
        stringBuilder.append(string_bluestacks_account_id);
        str = "&version_machine_id=";
        stringBuilder.append(str);
        string_bluestacks_account_id = getVersionMachineId(piggyActivity);
        stringBuilder.append(string_bluestacks_account_id);
        str = "&android_id=";
        stringBuilder.append(str);
        String string_android_id = getAndroidId(piggyActivity);
        stringBuilder.append(string_android_id);
        str = "&android_image=";
        stringBuilder.append(str);
        // This variable is reused from here on for image, instance, campaign, install, web app,
        // hypervisor and session values.
        string_android_id = getAndroidImage(piggyActivity);
        stringBuilder.append(string_android_id);
        str = "&instance=";
        stringBuilder.append(str);
        string_android_id = getInstance(piggyActivity);
        stringBuilder.append(string_android_id);
        str = "&campaign_hash=";
        stringBuilder.append(str);
        string_android_id = getCampaignHash(piggyActivity);
        stringBuilder.append(string_android_id);
        str = "&install_id=";
        stringBuilder.append(str);
        string_android_id = getInstallId(piggyActivity);
        stringBuilder.append(string_android_id);
        str = "&piggy_webapp_version=";
        stringBuilder.append(str);
        string_android_id = getWebAppVersion(piggyActivity);
        stringBuilder.append(string_android_id);
        str = "&hypervisor=";
        stringBuilder.append(str);
        string_android_id = getHypervisor(piggyActivity);
        stringBuilder.append(string_android_id);
        str = "&session_id=";
        stringBuilder.append(str);
        string_android_id = getSessionId(piggyActivity);
        stringBuilder.append(string_android_id);
        return stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Scale of the screen's long side relative to 1920 pixels.
    public static float getScreenScale() {
        float f;
        Resources resources = Resources.getSystem();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The long side is taken: a 2560x1440 landscape display gives 2560 / 1920 = 1.333, and a
        // 1080x1920 portrait display gives 1.0.
        if (isLandscape()) {
            f = (float) displayMetrics.widthPixels;
        } else {
            f = (float) displayMetrics.heightPixels;
        }
        return f / 1920;
    }

    /**
     * Ratio of 240 dpi to the system density: 480 dpi gives 0.5 and 160 dpi gives 1.5. This reads
     * system resources, not the app's own configuration.
     */
    public static float getDpiScale() {
        Resources resources = Resources.getSystem();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return 240.0F / (float) displayMetrics.densityDpi;
    }

    /**
     * Width must be strictly greater than height, so a square display counts as portrait.
     */
    public static boolean isLandscape() {
        Resources resources = Resources.getSystem();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        resources = Resources.getSystem();
        displayMetrics = resources.getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        return width > height;
    }

    /**
     * The advertising id is read from shared preferences and is "" when never stored.
     * piggy_webapp_version and session_id are not included here.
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
        json.addProperty("android_google_ad_id", context.getSharedPreferences("com.mirino.piggy", 0).getString("advertising_id", ""));
        return json.toString();
    }

    /**
     * The component is named explicitly, so only that package's service receives the interval. If
     * none has been stored, 900 is sent.
     */
    public static void requestStatsUpdate(Context context) {
        Intent intent = new Intent();
        ComponentName stats_service = new ComponentName("com.mirino.BstCommandProcessor", "com.mirino.BstCommandProcessor.BstCommandProcessorService");
        intent.setComponent(stats_service);
        intent.setAction("updateStatsInterval");
        int statsInterval = context.getSharedPreferences("com.mirino.piggy", 0).getInt("statsInterval", 900);
        intent.putExtra("statsInterval", statsInterval);
        context.startService(intent);
    }

    /**
     * Every SettingsStore getter below passes "" as the default for an absent key.
     */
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
     * Hypervisor and session id are read under bst.status.*, unlike the other keys.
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

    public static String getWebAppVersion(Context context) {
        // This is read from the shared preferences, not from SettingsStore.
        return context.getSharedPreferences("com.mirino.piggy", 0).getString("piggy_web_app_version", "");
    }

    // 0x81 = FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP
    public static boolean isNotSystemApp(ApplicationInfo applicationInfo) {
        int flags = applicationInfo.flags;
        return (flags & 0x81) == 0;
    }
}
