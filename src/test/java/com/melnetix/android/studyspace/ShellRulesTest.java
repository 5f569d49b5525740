/*
 * Checks the rules the account flows rest on, mostly without driving any UI. It covers which
 * Volley errors make Utils.relogin act and what ParseAuthInfo stores in PreferenceHelper. It also
 * covers the strings the error parsers build from a 422 body, and how the launcher and
 * LoginActivity treat stored tokens and reset links. The error helper builds Volley errors with an
 * exact status and body, so each parser is fed a known server reply.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.melnetix.android.studyspace.helpers.ParseAuthInfo;
import com.melnetix.android.studyspace.helpers.ParseCreateAccountError;
import com.melnetix.android.studyspace.helpers.ParseEditProfileError;
import com.melnetix.android.studyspace.helpers.ParseRestorePass;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.UserInfo;
import com.melnetix.android.studyspace.screens.activities.LoginActivity;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.fragments.NewPassFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the account and shell jobs rest on: relogin, the session parser, the error parsers and the token checks.
 */
public class ShellRulesTest extends AppTestCase {

    @Test
    public void onlyA401ReloginsAndAStaleTokenLeadsFromMainScreenToLogin() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.setAccessToken("expired-token");
        PreferenceHelper.setUserId("1");
        // A 403, a 422, a 500 and an error with no response must all be ignored: nothing is
        // started and the token is kept.
        for (VolleyError error : new VolleyError[]{error(403, ""), error(422, "{}"), error(500, ""), new VolleyError()}) {
            Utils.relogin(app, error);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("expired-token", PreferenceHelper.getAccessToken());

        // With the stale token, the launcher forwards to MainActivity. That screen must end up
        // starting LoginActivity and clearing the token.
        final MainActivity main = next(startLauncher(), MainActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent on record, so it can still be taken to check the
                // clear-task flag.
                Intent next = shadowOf(main).peekNextStartedActivity();
                return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        assertTrue((shadowOf(main).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", PreferenceHelper.getAccessToken());
    }

    @Test
    public void sessionIsStoredOnlyFromAReplyWithAToken() throws Exception {
        // A full reply stores the token and id. JSON nulls come back as Java null, not the text
        // "null".
        UserInfo user = new ParseAuthInfo().parseJson(new JSONObject("{\"user\":{\"id\":7,\"email\":\"eve@example.com\","
                + "\"first_name\":\"Eve\",\"authentication_token\":\"tok-7\",\"zipcode\":\"02134\",\"city\":null,"
                + "\"phone\":null,\"confirmation_token\":null,\"confirmed_at\":\"2024-01-02T10:00:00.000Z\"}}"));
        assertEquals("7", user.getUserId());
        assertEquals("Eve", user.getFirstName());
        assertEquals("02134", user.getPostalCode());
        assertNull(user.getCity());
        assertNull(user.getPhone());
        assertEquals("tok-7", PreferenceHelper.getAccessToken());
        assertEquals("7", PreferenceHelper.getUserId());

        // A null token or an error reply yields a user without an id and leaves the earlier
        // session stored.
        for (String reply : new String[]{"{\"user\":{\"id\":8,\"authentication_token\":null}}", "{\"error\":\"x\"}"}) {
            user = new ParseAuthInfo().parseJson(new JSONObject(reply));
            assertNull(user.getUserId());
            assertEquals("tok-7", PreferenceHelper.getAccessToken());
            assertEquals("7", PreferenceHelper.getUserId());
        }
    }

    @Test
    public void errorParsersReadTheServersMessages() throws Exception {
        ParseCreateAccountError account = new ParseCreateAccountError();
        // Only the email error is reported, as the capitalised field name plus its message. A
        // reply without it, or an error without a response, gives the empty string.
        assertEquals("Email has already been taken",
                account.parseError(error(422, "{\"error\":{\"email\":[\"has already been taken\"],\"password\":[\"x\"]}}")));
        assertEquals("", account.parseError(error(422, "{\"error\":{\"password\":[\"is too short\"]}}")));
        assertEquals("", account.parseError(new VolleyError()));

        android.content.Context context = RuntimeEnvironment.getApplication();
        String current = context.getString(R.string.current_pass_error);
        String fresh = context.getString(R.string.new_pass_error);
        String confirm = context.getString(R.string.confirm_password);
        String zip = context.getString(R.string.postal_code);
        // Each message becomes "label message; " with a label from resources. The two password
        // messages get different labels: the length one the new-password label, the mismatch one
        // the confirmation label.
        assertEquals(current + " is invalid; " + fresh + " is too short; " + confirm + " doesn't match Password; "
                        + zip + " is invalid; ",
                new ParseEditProfileError(context).parseVolleyError(error(422, "{\"error\":{\"current_password\":"
                        + "[\"is invalid\"],\"password\":[\"is too short\",\"doesn't match Password\"],"
                        + "\"address.zipcode\":[\"is invalid\"]}}")));
        assertEquals(context.getString(R.string.error_unknown),
                new ParseEditProfileError(context).parseVolleyError(new VolleyError()));

        // Instructions count as sent only when success is true; a missing key reads as false.
        assertTrue(new ParseRestorePass().parseRestoreResponse(new JSONObject("{\"success\":true}")).isInstructionsSent());
        assertFalse(new ParseRestorePass().parseRestoreResponse(new JSONObject("{\"success\":false}")).isInstructionsSent());
        assertFalse(new ParseRestorePass().parseRestoreResponse(new JSONObject("{}")).isInstructionsSent());
    }

    @Test
    public void launcherForwardsOnlyWithARealTokenAndALinkAlwaysOpensNewPassword() throws Exception {
        // Both "" and "null" count as no token, so the launcher stays on its login form.
        for (String token : new String[]{"", "null"}) {
            PreferenceHelper.setAccessToken(token);
            Activity launcher = startLauncher();
            assertFalse(token, launcher.isFinishing());
            assertTrue(launcher.findViewById(R.id.login_email) != null);
        }

        PreferenceHelper.setAccessToken("stored-token");
        // Even with a stored token, a link whose url parameter carries a reset_password_token
        // opens NewPassFragment instead of forwarding.
        LoginActivity reset = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://mail.example/track?url=x%3Freset_password_token%3Dabc&url_id=2"))).setup().get();
        assertFalse(reset.isFinishing());
        assertTrue(reset.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof NewPassFragment);
    }

    @Test
    public void inboxRefreshReadsEveryFullPage() throws Exception {
        String bob = token("bob@example.com", "bob-pass2");
        // Sixty-five messages go to recipient 3, which the test then logs in as Carol.
        for (int i = 0; i < 65; i++) {
            api("POST", "/messages.json?auth_token=" + bob, "message[recipient_ids][]=3&message[subject]=Page&message[text]=" + i);
        }
        final MainActivity main = login("carol@example.com", "carol-pass3");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The badge must count all 65, so the refresh has to keep reading pages rather
                // than stop after the first.
                return "65".equals(drawerBadge(main, 3));
            }
        });
    }

    /**
     * Wraps a NetworkResponse with the given status and UTF-8 body, no headers and not-modified
     * false.
     */
    private static VolleyError error(int status, String body) throws Exception {
        return new VolleyError(new NetworkResponse(status, body.getBytes("UTF-8"),
                Collections.<String, String>emptyMap(), false));
    }
}
