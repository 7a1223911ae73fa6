package net.lanranor.framework.app.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it logs each event under the tag
 * "Analytics" and sends nothing.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Each method writes one info line under TAG, its arguments joined by spaces; a null argument
     * prints as "null".
     */
    public static void trackPage(String pageName, String entity, String id) {
        Log.i(TAG, "page " + pageName + " " + entity + " " + id);
    }

    public static void sendClickEvent(String screenName, String action, String entity, long id) {
        Log.i(TAG, "click " + screenName + " " + action + " " + entity + " " + id);
    }

    public static void sendRecommendation(String action, String label, String entity, String id) {
        Log.i(TAG, "recommendation " + action + " " + label + " " + entity + " " + id);
    }
}
