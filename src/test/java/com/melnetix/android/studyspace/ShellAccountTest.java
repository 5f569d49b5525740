/*
 * Drives the launcher's account screens under Robolectric against the test server. Each test types
 * into fields by id, clicks buttons, and then polls with waitUntil until a field shows an error, a
 * toast appears or the launcher finishes and MainActivity comes next. Server checks return
 * asynchronously, which is why every submit that reaches the server is followed by a wait. Checks
 * made locally are asserted right after the click. A test that signs in twice clears the stored
 * temporary user info between the two, so the second sign-in starts from the launcher again.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.screens.activities.LoginActivity;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.fragments.CreateAccountFragment;
import com.melnetix.android.studyspace.screens.fragments.NavigationDrawerFragment;
import com.melnetix.android.studyspace.screens.fragments.StudyFragment;
import com.melnetix.android.studyspace.screens.fragments.TermsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the launcher: log in, create an account, restore and reset the password, Facebook.
 */
public class ShellAccountTest extends AppTestCase {

    @Test
    public void loginOpensStudyScreenWithDrawerAndWrongPasswordStaysWithError() throws Exception {
        final Activity launcher = startLauncher();
        type(launcher, R.id.login_email, "alice@example.com");
        type(launcher, R.id.login_password, "wrong-pass");
        launcher.findViewById(R.id.login_button).performClick();
        // The login reply is asynchronous, so the test waits for the error before reading its
        // text.
        waitUntil(hasError(launcher, R.id.login_password));
        assertEquals(launcher.getString(R.string.error_incorrect_login),
                ((EditText) launcher.findViewById(R.id.login_password)).getError().toString());
        assertFalse(launcher.isFinishing());

        MainActivity main = login("alice@example.com", "alice-pass1");
        // The stored token must equal the one the server issues for the same credentials.
        assertEquals(token("alice@example.com", "alice-pass1"), PreferenceHelper.getAccessToken());
        // Lets the drawer and the first fragment attach before the fragment manager is queried.
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)
                instanceof NavigationDrawerFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StudyFragment);
        assertEquals("Study", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void createAccountChecksFieldsShowsTakenEmailAndOpensMainScreen() throws Exception {
        final FragmentActivity launcher = (FragmentActivity) startLauncher();
        launcher.findViewById(R.id.login_create_account).performClick();
        idle();
        // Terms opens in the same container, and back returns to the create-account form.
        launcher.findViewById(R.id.terms).performClick();
        idle();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof TermsFragment);
        launcher.onBackPressed();
        idle();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.login_container)
                instanceof CreateAccountFragment);

        launcher.findViewById(R.id.submit_button).performClick();
        // Without the terms box ticked, submitting stops at this dialog before any field check.
        assertEquals(launcher.getString(R.string.terms_and_conditions_agree), dialogMessage());

        ((CheckBox) launcher.findViewById(R.id.terms_readed)).setChecked(true);
        // The email has no dot after the @ and the password is too short. The names and both
        // confirmations stay empty, so every field gets its own error.
        type(launcher, R.id.register_email, "dora@example");
        type(launcher, R.id.register_password, "short");
        launcher.findViewById(R.id.submit_button).performClick();
        assertEquals(launcher.getString(R.string.first_name_invalid), error(launcher, R.id.register_first_name));
        assertEquals(launcher.getString(R.string.last_name_invalid), error(launcher, R.id.register_last_name));
        assertEquals(launcher.getString(R.string.email_invalid), error(launcher, R.id.register_email));
        assertEquals(launcher.getString(R.string.email_invalid_confirm), error(launcher, R.id.register_email_confirm));
        assertEquals(launcher.getString(R.string.error_invalid_password), error(launcher, R.id.register_password));
        assertEquals(launcher.getString(R.string.confirm_password), error(launcher, R.id.register_password_confirm));
        // Focus moves to the first invalid field, first name.
        assertTrue(launcher.findViewById(R.id.register_first_name).hasFocus());

        type(launcher, R.id.register_first_name, "Dora");
        type(launcher, R.id.register_last_name, "Learner");
        type(launcher, R.id.register_email, "alice@example.com");
        type(launcher, R.id.register_email_confirm, "alice@example.com");
        type(launcher, R.id.register_password, "dora-pass4");
        type(launcher, R.id.register_password_confirm, "dora-pass4");
        launcher.findViewById(R.id.submit_button).performClick();
        waitUntil(hasError(launcher, R.id.register_email));
        // This text comes from the server reply, not from a string resource, because the email
        // passes the local checks.
        assertEquals("Email has already been taken", error(launcher, R.id.register_email));

        type(launcher, R.id.register_email, "dora@example.com");
        type(launcher, R.id.register_email_confirm, "dora@example.com");
        launcher.findViewById(R.id.submit_button).performClick();
        waitUntil(launcher::isFinishing);
        MainActivity main = next(launcher, MainActivity.class);
        // Profile asks the file host for a picture that the new account hasn't got: a 404 logs nobody out
        openDrawerItem(main, 1);
        waitForBackgroundWork();
        // the image loader hands its answers on a tenth of a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(PreferenceHelper.getAccessToken().isEmpty());
        // Signing in again through the API returns the user whose id was stored, which shows the
        // account exists with that password.
        assertTrue(api("POST", "/users/sign_in.json", "user[email]=dora@example.com&user[password]=dora-pass4")
                .contains("\"id\":" + PreferenceHelper.getUserId()));
    }

    @Test
    public void restorePasswordSendsInstructionsAndResetLinkSetsNewPassword() throws Exception {
        final Activity launcher = startLauncher();
        type(launcher, R.id.login_email, "nobody@example.com");
        launcher.findViewById(R.id.login_forgot_pass).performClick();
        idle();
        // The email typed on the login form is carried into the restore form.
        assertEquals("nobody@example.com", ((EditText) launcher.findViewById(R.id.forgotten_email)).getText().toString());
        launcher.findViewById(R.id.send_instructions_button).performClick();
        waitUntil(hasError(launcher, R.id.forgotten_email));
        // An unknown address is refused by the server, so the error only appears after the wait.
        assertEquals(launcher.getString(R.string.error_invalid_email), error(launcher, R.id.forgotten_email));

        type(launcher, R.id.forgotten_email, "bob@example.com");
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // The reset mail is read from standard output, which is captured here. The finally block
        // puts the real stream back even if the wait fails.
        System.setOut(new PrintStream(mail, true));
        try {
            launcher.findViewById(R.id.send_instructions_button).performClick();
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return launcher.getString(R.string.login_sent_instructions).equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            System.setOut(out);
        }
        // Takes the first match, up to the next whitespace, as the reset link.
        Matcher link = Pattern.compile("https://mail\\.example/\\S+").matcher(mail.toString());
        assertTrue(mail.toString(), link.find());

        // the link in the mail, opened from outside the app
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group()));
        // The package manager, reading the manifest, must route the link to LoginActivity.
        assertEquals(LoginActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        // Built with the link's intent, so LoginActivity opens on the new-password form.
        final Activity reset = Robolectric.buildActivity(LoginActivity.class, view).setup().get();
        type(reset, R.id.new_pass, "bob-new-pass");
        type(reset, R.id.new_pass_confirm, "bob-new-pass");
        reset.findViewById(R.id.change_pass_btn).performClick();
        waitUntil(reset::isFinishing);
        next(reset, MainActivity.class).finish();

        // Clears the session so the next login goes through the launcher, using the new password.
        PreferenceHelper.clearTempUserInfo();
        login("bob@example.com", "bob-new-pass");
    }

    @Test
    public void facebookLoginFromLoginFormAndFromCreateAccount() throws Exception {
        Activity launcher = startLauncher();
        // Signing in through the social login button finishes the launcher and opens the main
        // screen.
        launcher.findViewById(R.id.login_with_facebook).performClick();
        waitUntil(launcher::isFinishing);
        next(launcher, MainActivity.class).finish();
        assertEquals("3", PreferenceHelper.getUserId());

        PreferenceHelper.clearTempUserInfo();
        launcher = startLauncher();
        launcher.findViewById(R.id.login_create_account).performClick();
        idle();
        launcher.findViewById(R.id.register_with_facebook).performClick();
        waitUntil(launcher::isFinishing);
        next(launcher, MainActivity.class);
        // Signing in from the create-account screen must land on the same user id as the login
        // form.
        assertEquals("3", PreferenceHelper.getUserId());
    }

    // ------------------------------------------------------------ helpers

    static String error(Activity activity, int id) {
        // Returns null when the field has no error, which lets hasError test for presence alone.
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    static Callable<Boolean> hasError(final Activity activity, final int id) {
        // Polled repeatedly by waitUntil. It becomes true once any error is set, so callers check
        // the exact text afterwards.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error(activity, id) != null;
            }
        };
    }
}
