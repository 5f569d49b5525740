// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent), which no registry serves in
// the form the app calls. It sends nothing anywhere: sessions and events are only written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        // Only logs: apiKey is ignored and nothing is reported, unlike the real agent.
        Log.d(TAG, "session started: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event: " + eventId);
    }
}
