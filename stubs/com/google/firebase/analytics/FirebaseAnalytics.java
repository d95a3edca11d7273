// Stand-in for Firebase Analytics (a service): logs events and user properties instead of
// sending them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Events and user properties are only written to the verbose log, whereas the real library queues
 * them for upload.
 */
public class FirebaseAnalytics {
    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String PRESENT_OFFER = "present_offer";
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";
    }

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.v("FirebaseAnalytics", "logEvent " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.v("FirebaseAnalytics", "setUserProperty " + name + "=" + value);
    }
}
