// Stand-in for the Socialize SDK's TwitterUtils (com.socialize.networks.twitter), which no registry serves.
// A link goes to a test account without asking anyone and is kept in the session (see Socialize) until
// the session cache is cleared. Tweets go nowhere: they are written to the log and answered as posted.
// Every answer comes on the main thread.
package com.socialize.networks.twitter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.socialize.Socialize;
import com.socialize.api.SocializeSession;
import com.socialize.api.action.share.SocialNetworkShareListener;
import com.socialize.auth.AuthProviderType;
import com.socialize.auth.UserProviderCredentials;
import com.socialize.listener.SocializeAuthListener;
import com.socialize.networks.SocialNetwork;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class TwitterUtils {

    private static final String LINK = "twitter";

    private TwitterUtils() {
    }

    public static boolean isLinked(Context context) {
        return Socialize.session(context).getBoolean(LINK, false);
    }

    public static void link(Activity context, final SocializeAuthListener listener) {
        Socialize.session(context).edit().putBoolean(LINK, true).apply();
        final SocializeSession session = new SocializeSession(AuthProviderType.TWITTER,
                new UserProviderCredentials("stub-twitter-user", "stub-twitter-token"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthSuccess(session);
            }
        });
    }

    public static void tweet(final Activity context, Tweet tweet, final SocialNetworkShareListener listener) {
        Log.i("TwitterUtils", "tweet: " + tweet.text);
        Map<String, Object> status = new HashMap<String, Object>();
        status.put("id", System.currentTimeMillis());
        status.put("text", tweet.text);
        final JSONObject response = new JSONObject(status);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAfterPost(context, SocialNetwork.TWITTER, response);
            }
        });
    }
}
