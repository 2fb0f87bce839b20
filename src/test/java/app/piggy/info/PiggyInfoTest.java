/*
 * Checks PiggyInfo against Robolectric settings, shared preferences and screen qualifiers: the
 * JSON of player values with the stored advertising id, and the two scale factors in each
 * orientation.
 */
package app.piggy.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PiggyInfoTest {
    @Test
    public void jsonHoldsPlayerValuesAndStoredAdId() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putString(app.getContentResolver(), "bst.machine_id", "m-1");
        Settings.Global.putString(app.getContentResolver(), "bst.status.hypervisor", "hv");
        app.getSharedPreferences("com.mirino.piggy", 0).edit().putString("advertising_id", "ad-9").apply();

        // Keys with no setting come out as empty strings, so guid is present but empty, while
        // session_id and piggy_webapp_version are left out of this JSON.
        JsonObject json = JsonParser.parseString(PiggyInfo.toJson(app)).getAsJsonObject();
        assertEquals(15, json.size());
        assertEquals("m-1", json.get("machine_id").getAsString());
        assertEquals("hv", json.get("hypervisor").getAsString());
        assertEquals("ad-9", json.get("android_google_ad_id").getAsString());
        assertEquals("", json.get("guid").getAsString());
        assertFalse(json.has("session_id"));
        assertFalse(json.has("piggy_webapp_version"));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-hdpi")
    public void landscapeScalesByWidth() {
        assertTrue(PiggyInfo.isLandscape());
        // hdpi is density 1.5, so 960dp is 1440 px wide and the width scale is 1440/1920, which is
        // 0.75; at 240 dpi the dpi scale is 1.
        assertEquals(1440f / 1920, PiggyInfo.getScreenScale(), 0.0001f);
        assertEquals(1f, PiggyInfo.getDpiScale(), 0.0001f);
    }

    @Test
    @Config(qualifiers = "w540dp-h960dp-port-xhdpi")
    public void portraitScalesByHeight() {
        assertFalse(PiggyInfo.isLandscape());
        // xhdpi is density 2, so 960dp tall is 1920 px and the height scale is 1; at 320 dpi the
        // expected dpi scale is 240/320, which is 0.75.
        assertEquals(1f, PiggyInfo.getScreenScale(), 0.0001f);
        assertEquals(0.75f, PiggyInfo.getDpiScale(), 0.0001f);
    }
}
