/*
 * Runs FloatWidgetService against a local ScreenshotServer and checks the overlay it adds, the
 * upload of a screenshot of the top package, and the toast and views on each failure. Settings
 * point the service at the server and name the top package; each start takes the newest overlay
 * view as the widget, and a click waits for the toast that ends the job.
 */
package com.mirino.piggy.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import app.piggy.info.PiggyInfo;
import com.mirino.piggy.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.ScreenshotServer;

@RunWith(RobolectricTestRunner.class)
public class FloatWidgetServiceTest {
    /**
     * Extra data the server accepts: an integration type, a user identifier and the token the
     * server was built with.
     */
    private static final String EXTRA = "{\"integration_type\":\"quest\",\"user_identifier\":\"Bob\",\"integration_token\":\"tok-1\"}";
    /**
     * The first four bytes an uploaded image must start with.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    private Application app;
    private ScreenshotServer server;
    private File dcim;
    private ServiceController<FloatWidgetService> controller;
    private View widget;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server knows only this token; any other gets its unknown-token message.
        server = new ScreenshotServer("tok-1");
        setting("bst.debug.piggy.server_url", server.url());
        // Matches the pkgName the tests start with, so the screenshot counts as one of the top
        // app.
        setting("bst.config.top_package_name", "com.game");
        dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // The saved screenshot is expected in this folder, and tests count its files.
        dcim.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setting(String key, String value) {
        Settings.Global.putString(app.getContentResolver(), key, value);
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    private void start(String extraData) {
        start(new Intent(app, FloatWidgetService.class).putExtra("pkgName", "com.game").putExtra("extraData", extraData));
    }

    private void start(Intent intent) {
        // startCommand passes flags 0 and start id 1; the service adds its widget as a window
        // during the start.
        controller = Robolectric.buildService(FloatWidgetService.class, intent).create().startCommand(0, 1);
        // Earlier widgets can still be attached, so the newest view in the window manager is taken
        // as this start's widget.
        widget = overlays().get(overlays().size() - 1);
    }

    /** Clicks the screenshot button and waits for the toast that ends the job. */
    private String clickScreenshot() throws InterruptedException {
        // Only a new toast marks the end, so the count is taken before the click.
        int toasts = ShadowToast.shownToastCount();
        widget.findViewById(R.id.buttonScreenshot).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        // Idling the main looper lets the results and toast that the upload posts back run, for up
        // to ten seconds.
        while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle applies view changes posted along with the toast before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean shown(int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertInitialView() {
        assertTrue(shown(R.id.initialView));
        assertEquals(View.GONE, widget.findViewById(R.id.progressView).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.successView).getVisibility());
    }

    @Test
    public void overlayAtBottomEndClosedByEitherButton() {
        // Offsets and widths are design sizes times this scale, cast to int: at 0.75, x is 12, and
        // y is 22.5 truncated to 22.
        float scale = PiggyInfo.getScreenScale();
        for (int close : new int[]{R.id.buttonClose, R.id.buttonClose2}) {
            start(EXTRA);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) widget.getLayoutParams();
            assertEquals(Gravity.BOTTOM | Gravity.END, params.gravity);
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
            assertEquals((int) (16f * scale), params.x);
            assertEquals((int) (30f * scale), params.y);
            assertEquals((int) (282f * scale), widget.findViewById(R.id.take_screen).getLayoutParams().width);
            assertEquals((int) (33f * scale), widget.findViewById(R.id.buttonClose2).getLayoutParams().width);

            // Either close button stops the service, and destroying it then removes its overlay,
            // leaving the window manager empty for the next round.
            widget.findViewById(close).performClick();
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
            assertTrue(overlays().isEmpty());
        }
    }

    @Test
    public void screenshotOfTheTopPackageIsUploaded() throws Exception {
        start(EXTRA);
        assertEquals("Screenshot received", clickScreenshot());
        assertTrue(shown(R.id.successView));
        assertEquals(View.GONE, widget.findViewById(R.id.progressView).getVisibility());
        byte[] image = server.image();
        assertNotNull(image);
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(image, 4));
        // The screenshot is also kept as a single file in DCIM.
        assertEquals(1, dcim.list().length);
    }

    @Test
    public void failedUploadsReturnToTheInitialView() throws Exception {
        String generic = app.getString(R.string.error_message);

        // An intent without extraData yields the generic error string from resources.
        start(new Intent(app, FloatWidgetService.class).putExtra("pkgName", "com.game"));
        assertEquals("no extra data", generic, clickScreenshot());
        assertInitialView();

        start(EXTRA.replace("tok-1", "tok-2"));
        // A refused token shows the server's own message instead of the generic one.
        assertEquals("the server's message", "Unknown integration token", clickScreenshot());
        assertInitialView();

        // Extra data with no user_identifier fails before any upload.
        start("{\"integration_type\":\"quest\",\"integration_token\":\"tok-1\"}");
        assertEquals(generic, clickScreenshot());
        assertInitialView();
        // Of the three attempts so far, only the wrong-token one reached the server.
        assertEquals("no upload without a user", 1, server.requests());

        // With the server down, the upload cannot connect and the generic error shows.
        server.stop();
        start(EXTRA);
        assertEquals(generic, clickScreenshot());
        assertInitialView();
    }

    @Test
    public void anotherTopPackageIsNotValid() throws Exception {
        // The top package now differs from the pkgName the widget was started for.
        setting("bst.config.top_package_name", "com.other");
        start(EXTRA);
        assertTrue(clickScreenshot().startsWith("Send Screenshot not valid"));
        assertInitialView();

        // An intent with no pkgName, as after a restart, cannot match the top package either.
        start(new Intent(app, FloatWidgetService.class));
        assertTrue("restarted without its package", clickScreenshot().startsWith("Send Screenshot not valid"));
        assertInitialView();
        // Neither refusal saves a file or contacts the server.
        assertEquals(0, dcim.list().length);
        assertEquals(0, server.requests());
    }
}
