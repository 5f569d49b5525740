package com.melnetix.android.studyspace;

import android.app.Activity;
import android.widget.EditText;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LoginServerTest extends AppTestCase {

    @Test
    public void loginStoresTheTokenTheServerHandsOutAndAWrongPasswordIsRefused() throws Exception {
        final Activity launcher = startLauncher();
        type(launcher, R.id.login_email, "bob@example.com");
        type(launcher, R.id.login_password, "wrong-pass");
        launcher.findViewById(R.id.login_button).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) launcher.findViewById(R.id.login_password)).getError() != null;
            }
        });
        assertFalse(launcher.isFinishing());

        login("bob@example.com", "bob-pass2");
        assertEquals(token("bob@example.com", "bob-pass2"), PreferenceHelper.getAccessToken());
    }
}
