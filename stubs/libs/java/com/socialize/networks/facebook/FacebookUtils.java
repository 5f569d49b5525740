// Stand-in for the Socialize SDK's FacebookUtils (com.socialize.networks.facebook), which no registry
// serves. Links go to a test account (TEST_USER_ID, TEST_ACCESS_TOKEN) without asking anyone; a link for
// write is kept in the session (see Socialize) until the session cache is cleared. Posts go nowhere: they
// are written to the log and answered as posted. Every answer comes on the main thread.
package com.socialize.networks.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.socialize.Socialize;
import com.socialize.api.SocializeSession;
import com.socialize.auth.AuthProviderType;
import com.socialize.auth.UserProviderCredentials;
import com.socialize.listener.SocializeAuthListener;
import com.socialize.networks.SocialNetwork;
import com.socialize.networks.SocialNetworkPostListener;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

public final class FacebookUtils {

    /** The test account's Facebook user id; the stand-in server's seed holds its profile. */
    public static final String TEST_USER_ID = "100000000000001";
    /** The test account's Facebook access token. */
    public static final String TEST_ACCESS_TOKEN = "stub-facebook-access-token";

    private static final String WRITE_LINK = "facebook_write";

    private FacebookUtils() {
    }

    public static boolean isLinkedForWrite(Context context) {
        return Socialize.session(context).getBoolean(WRITE_LINK, false);
    }

    /**
     * The activity and the permissions are ignored here, while the Socialize SDK asks the user
     * through Facebook to grant the listed permissions before it answers.
     */
    public static void linkForRead(Activity context, SocializeAuthListener listener, String... permissions) {
        answerLink(listener);
    }

    public static void linkForWrite(Activity context, SocializeAuthListener listener) {
        Socialize.session(context).edit().putBoolean(WRITE_LINK, true).apply();
        answerLink(listener);
    }

    public static void post(final Activity context, String graphPath, Map<String, Object> postData,
                            final SocialNetworkPostListener listener) {
        Log.i("FacebookUtils", "post to " + graphPath + ": " + postData);
        final JSONObject response = new JSONObject(Collections.singletonMap("id",
                TEST_USER_ID + "_" + System.currentTimeMillis()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAfterPost(context, SocialNetwork.FACEBOOK, response);
            }
        });
    }

    private static void answerLink(final SocializeAuthListener listener) {
        final SocializeSession session = new SocializeSession(AuthProviderType.FACEBOOK,
                new UserProviderCredentials(TEST_USER_ID, TEST_ACCESS_TOKEN));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthSuccess(session);
            }
        });
    }
}
