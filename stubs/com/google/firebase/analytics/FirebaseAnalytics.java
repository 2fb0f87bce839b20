/*
 * Stand-in for the analytics service's client: it only keeps the user id that the app sets.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only stored here; Firebase Analytics attaches it to logged events.
     */
    public void setUserId(String id) {
        userId = id;
    }

    public String getUserId() {
        return userId;
    }
}
