// Stand-in for the Socialize SDK's entry point (com.socialize.Socialize), a social sign-in and sharing
// service that no registry serves. The session it keeps is the set of links made through FacebookUtils
// and TwitterUtils, held in the "socialize_session" shared preferences.
package com.socialize;

import android.content.Context;
import android.content.SharedPreferences;

public class Socialize {

    private static final Socialize socialize = new Socialize();

    public static Socialize getSocialize() {
        return socialize;
    }

    /** Forgets every link, so the next share asks to link again. */
    public void clearSessionCache(Context context) {
        session(context).edit().clear().apply();
    }

    public static SharedPreferences session(Context context) {
        return context.getSharedPreferences("socialize_session", Context.MODE_PRIVATE);
    }
}
