/*
 * Shadows every WebView in a test that names it in its config; each instance keeps its own post
 * lists, and progress stays 0 until a test sets it.
 */
package com.mirino.piggy;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps what the app posts, which Robolectric's own web view shadow drops, and sets the progress. */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    public final List<String> postedUrls = new ArrayList<>();
    public final List<String> postedBodies = new ArrayList<>();
    public int progress;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrls.add(url);
        // Bodies are decoded as UTF-8 so tests can compare them with expected form text.
        postedBodies.add(new String(postData, StandardCharsets.UTF_8));
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }
}
