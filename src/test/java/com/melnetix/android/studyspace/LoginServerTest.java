package com.melnetix.android.studyspace;

import android.app.Activity;
import android.widget.EditText;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class LoginServerTest extends AppTestCase {

    @Test
    public void loginStoresTheTokenTheServerHandsOutAndAWrongPasswordIsRefused() throws Exception {
        final Activity launcher = startLauncher();
        ((EditText) launcher.findViewById(R.id.login_email)).setText("bob@example.com");
        ((EditText) launcher.findViewById(R.id.login_password)).setText("wrong-pass");
        launcher.findViewById(R.id.login_button).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) launcher.findViewById(R.id.login_password)).getError() != null;
            }
        });
        assertFalse(launcher.isFinishing());

        login("bob@example.com", "bob-pass2");
        assertEquals(serverToken("bob@example.com", "bob-pass2"), PreferenceHelper.getAccessToken());
    }

    /** The token the server hands out for a sign-in, asked of it directly. */
    private static String serverToken(String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("studyspace.server") + "/users/sign_in.json").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("user[email]=" + email + "&user[password]=" + password).getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            String token = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONObject("user").getString("authentication_token");
            assertNotNull(token);
            return token;
        }
    }
}
