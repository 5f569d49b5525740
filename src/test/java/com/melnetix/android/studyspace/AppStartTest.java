/*
 * Checks the launch path. With nothing stored, the launcher is the login form and stays open.
 * After one login, a second launch finishes at once and opens the main screen on the study page.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;

import com.melnetix.android.studyspace.screens.activities.LoginActivity;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.fragments.StudyFragment;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestCase {

    @Test
    public void launcherShowsLoginFormThenGoesStraightToMainScreenWithStoredToken() throws Exception {
        Activity launcher = startLauncher();
        assertTrue(launcher instanceof LoginActivity);
        assertFalse(launcher.isFinishing());
        assertNotNull(launcher.findViewById(R.id.login_email));

        // The main screen is closed straight away, because only the token that the login stored
        // matters for the second launch.
        login("alice@example.com", "alice-pass1").finish();

        Activity again = startLauncher();
        // Finishing shows that the launcher passed control on instead of showing its form.
        assertTrue(again.isFinishing());
        MainActivity main = next(again, MainActivity.class);
        // The fragment in the container shows which page the main screen opened on.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StudyFragment);
    }
}
