/*
 * Inflation from XML calls this context-and-attributes constructor; the class only forwards it to
 * WebView and adds nothing else.
 */
package com.mirino.piggy;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that activity_main inflates to show the web app.
 */
public class PiggyWebView extends WebView {
    public PiggyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
