/*
 * Looks keys up in Settings.Global through the context's content resolver, and the boolean reader
 * builds on the string reader.
 */
package settings;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the player's bst.* settings, which the host image writes into Android's global settings.
 * An absent key gives the default.
 */
public class SettingsStore {
    public static String getString(Context context, String key, String defaultValue) {
        String value = Settings.Global.getString(context.getContentResolver(), key);
        return value == null ? defaultValue : value;
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        String value = getString(context, key);
        // Any present value other than true, in any letter case, reads as false rather than as the
        // default: with a default of true, a stored 1 or yes gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
