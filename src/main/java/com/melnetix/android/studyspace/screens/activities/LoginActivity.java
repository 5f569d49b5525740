/*
 * Entry screen for signing in. onCreate either forwards a stored session straight to MainActivity
 * or fills R.id.login_container with the right fragment. Password login runs in LoginFragment, and
 * Facebook login runs through Socialize, the Graph API and the server in three chained callbacks.
 * Both end in onLoggedIn, which checks the stored token, saves the user in the database and only
 * then calls startMainActivity. The fragment reaches the activity's API provider and navigation
 * methods by casting getActivity().
 */
package com.melnetix.android.studyspace.screens.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.facebook.FacebookApiProvider;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.UserInfo;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.CreateAccountFragment;
import com.melnetix.android.studyspace.screens.fragments.NewPassFragment;
import com.melnetix.android.studyspace.screens.fragments.RestorePassFragment;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.socialize.api.SocializeSession;
import com.socialize.auth.AuthProviderType;
import com.socialize.auth.UserProviderCredentials;
import com.socialize.error.SocializeException;
import com.socialize.listener.SocializeAuthListener;
import com.socialize.networks.facebook.FacebookUtils;

/**
 * Launcher. With a stored session it goes straight on to MainActivity. Otherwise it hosts the
 * login form and the account fragments in R.id.login_container, and a password-reset link (the
 * intent data) opens NewPassFragment.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Public so LoginFragment can build its login request through the host activity; set in
     * onCreate, before any click can call login().
     */
    public StudySpaceApiProvider studySpaceApiProvider;

    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        utils = new Utils();

        // The link is checked before the session, so a reset link opens NewPassFragment even for a
        // signed-in user.
        Uri link = getIntent().getData();
        if (link == null && hasSession()) {
            startMainActivity();
            // Returns before setContentView, so no layout is inflated for a screen that is already
            // finishing.
            return;
        }

        setContentView(R.layout.activity_login);
        // On recreation the FragmentManager restores the shown fragment itself; replacing it here
        // would throw away the restored one, e.g. an open RestorePassFragment.
        if (savedInstanceState == null) {
            if (link != null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.login_container, NewPassFragment.newInstance(link.toString()))
                        .commit();
            } else {
                openLoginFragment();
            }
        }
    }

    /**
     * Logout writes "" into the token, and a reply with no token leaves "null" or nothing.
     */
    private static boolean hasSession() {
        String token = PreferenceHelper.getAccessToken();
        // Worked cases: "" and "null" give false, and any other non-empty token gives true.
        return !TextUtils.isEmpty(token) && !token.equals("null");
    }

    /**
     * Puts the login form in the container. NewPassFragment comes from a link, so there is no back
     * stack to pop back to the form.
     */
    public void openLoginFragment() {
        // Not added to the back stack, so Back from the form leaves the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_container, new LoginFragment())
                .commit();
    }

    /**
     * The form fragments stay on the back stack, so Back returns to the login form.
     */
    private void openOnBackStack(Fragment fragment) {
        // The transaction has no name; Back pops exactly this one entry and returns to the
        // fragment that was replaced.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_container, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Finishes this screen, so Back from the main screen does not return to the login.
     */
    public void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void hideSoftKeyboard() {
        // With nothing focused there is no keyboard window to close, so the call is skipped.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Signs in with Facebook through Socialize, reads the profile from the Graph API and logs in
     * on the server with its e-mail.
     */
    public void onFacebookButtonClick() {
        // The "email" permission is requested so the profile read in getFacebookProfile can
        // contain the address.
        FacebookUtils.linkForRead(this, new SocializeAuthListener() {
            @Override
            public void onAuthSuccess(SocializeSession session) {
                // Only the session's Facebook credentials are used: the Facebook user id and token
                // feed the Graph request.
                UserProviderCredentials credentials =
                        session.getUserProviderCredentials(AuthProviderType.FACEBOOK);
                getFacebookProfile(credentials.getUserId(), credentials.getAccessToken());
            }

            @Override
            public void onAuthFail(SocializeException error) {
                showError(R.string.error_facebook_login);
            }

            @Override
            public void onError(SocializeException error) {
                showError(R.string.error_facebook_login);
            }

            // A cancel is ignored: the form stays as it was and no error is shown.
            @Override
            public void onCancel() {
            }
        }, "email");
    }

    /**
     * Second step: asks the Graph API for the profile with the token Socialize returned; its
     * success starts the third step, loginWithFacebook.
     */
    private void getFacebookProfile(String facebookId, String facebookToken) {
        StudyspaceApp.getRequestQueue().add(FacebookApiProvider.getInstance().getUserEmail(
                facebookId, facebookToken,
                new Response.Listener<String[]>() {
                    // The array order differs from the parameter order of loginWithFacebook, which
                    // takes the e-mail first.
                    @Override
                    public void onResponse(String[] profile) {
                        // first name, last name, email, gender
                        loginWithFacebook(profile[2], profile[0], profile[1], profile[3]);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(R.string.error_facebook_login);
                    }
                }));
    }

    /**
     * Third step: the server logs the user in by the Facebook e-mail and name, and its reply takes
     * the same path as a password login.
     */
    private void loginWithFacebook(String email, String firstName, String lastName, String gender) {
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.loginWithFacebook(
                email, firstName, lastName, gender,
                new Response.Listener<UserInfo>() {
                    @Override
                    public void onResponse(UserInfo response) {
                        onLoggedIn(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(R.string.error_facebook_login);
                    }
                }));
    }

    /**
     * ParseAuthInfo has stored the session while parsing the reply. Without a token the login
     * failed; otherwise the user is saved and the main screen opens once the save is done.
     */
    void onLoggedIn(UserInfo userInfo) {
        // For example, a reply that left the token as "null" shows error_unknown here instead of
        // opening the main screen.
        if (!hasSession()) {
            showError(R.string.error_unknown);
            return;
        }
        // The application context, so the database singleton does not keep this activity.
        DatabaseHelper.getInstance(getApplicationContext()).updateUserInfo(userInfo,
                new DataBaseInteractionInterface<Boolean>() {
                    // The main screen opens only from this callback, after the database holds the
                    // user.
                    @Override
                    public void onResponseFromDb(Boolean inserted) {
                        // false only tells that the user's row was there already and was updated.
                        startMainActivity();
                    }
                });
    }

    private void showError(int message) {
        // Late Volley or Socialize callbacks can arrive while the activity is finishing; the
        // dialog is then skipped.
        if (!isFinishing()) {
            utils.showErrorDialog(this, getString(message));
        }
    }

    /**
     * The login form: e-mail and password, with links to restore the password, create an account
     * and log in with Facebook.
     */
    public static class LoginFragment extends Fragment implements View.OnClickListener {

        private EditText userEmail;
        private EditText userPassword;
        private ProgressBar mProgressBar;
        private View loginButton;
        private Utils utils;

        /**
         * Fragments need a public no-argument constructor so the system can recreate them; for the
         * same reason the class is static.
         */
        public LoginFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created in onCreate, which runs before onCreateView and so before any click.
            utils = new Utils();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View mView = inflater.inflate(R.layout.fragment_login, container, false);
            userEmail = (EditText) mView.findViewById(R.id.login_email);
            userPassword = (EditText) mView.findViewById(R.id.login_password);
            mProgressBar = (ProgressBar) mView.findViewById(R.id.login_progress);
            loginButton = mView.findViewById(R.id.login_button);
            loginButton.setOnClickListener(this);
            mView.findViewById(R.id.login_forgot_pass).setOnClickListener(this);
            mView.findViewById(R.id.login_create_account).setOnClickListener(this);
            mView.findViewById(R.id.login_with_facebook).setOnClickListener(this);
            return mView;
        }

        @Override
        public void onClick(View v) {
            // Assumes the host is LoginActivity, which is where openLoginFragment places this
            // fragment.
            LoginActivity activity = (LoginActivity) getActivity();
            // Read before the switch so RestorePassFragment and CreateAccountFragment receive
            // whatever was typed, valid or not.
            String email = userEmail.getText().toString();
            switch (v.getId()) {
                case R.id.login_button:
                    if (allowedToLogin()) {
                        // The spinner replaces the login button until a reply arrives, so a second
                        // tap cannot send another request.
                        setProgress(true);
                        login(email, userPassword.getText().toString());
                    }
                    break;
                case R.id.login_forgot_pass:
                    activity.openOnBackStack(RestorePassFragment.newInstance(email));
                    break;
                case R.id.login_create_account:
                    activity.openOnBackStack(CreateAccountFragment.newInstance(email));
                    break;
                case R.id.login_with_facebook:
                    // Facebook login needs its own online check because it skips allowedToLogin
                    // and shows no progress.
                    if (utils.isOnline(activity)) {
                        activity.onFacebookButtonClick();
                    } else {
                        utils.showErrorDialog(activity, getString(R.string.error_no_internet));
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * The checks run from the bottom of the form upward, so focus lands on the topmost invalid
         * field.
         */
        private boolean allowedToLogin() {
            userEmail.setError(null);
            userPassword.setError(null);
            // Offline returns before any field is checked, so no field gets an error mark.
            if (!utils.isOnline(getActivity())) {
                utils.showErrorDialog(getActivity(), getString(R.string.error_no_internet));
                return false;
            }
            View requestedView = null;
            if (!utils.isValidPassword(userPassword.getText())) {
                userPassword.setError(getString(R.string.error_invalid_password));
                requestedView = userPassword;
            }
            // For example, with a bad e-mail and a bad password both fields get errors, and
            // requestedView ends on userEmail.
            if (!utils.isValidEmail(userEmail.getText())) {
                userEmail.setError(getString(R.string.email_invalid));
                requestedView = userEmail;
            }
            if (requestedView != null) {
                requestedView.requestFocus();
            }
            ((LoginActivity) getActivity()).hideSoftKeyboard();
            // The keyboard was hidden above whether or not the form passed; the result is true
            // only when no field got an error.
            return requestedView == null;
        }

        private void login(String email, String password) {
            // The provider comes from the host activity, where it was set in onCreate.
            StudyspaceApp.getRequestQueue().add(((LoginActivity) getActivity()).studySpaceApiProvider
                    .loginUser(email, password,
                            new Response.Listener<UserInfo>() {
                                @Override
                                public void onResponse(UserInfo response) {
                                    // isAdded is false once the fragment is detached, and
                                    // getActivity could then be null, so the reply is dropped.
                                    if (isAdded()) {
                                        setProgress(false);
                                        ((LoginActivity) getActivity()).onLoggedIn(response);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    setProgress(false);
                                    // No networkResponse means no HTTP reply at all, e.g. a
                                    // timeout; any HTTP error status is shown as wrong credentials
                                    // on the password field.
                                    if (error.networkResponse == null) {
                                        utils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                                    } else {
                                        userPassword.setError(getString(R.string.error_incorrect_login));
                                        userPassword.requestFocus();
                                    }
                                }
                            }));
        }

        private void setProgress(boolean value) {
            mProgressBar.setVisibility(value ? View.VISIBLE : View.GONE);
            // Swaps the login button and the spinner; setProgress(false) runs before onLoggedIn,
            // so the button is back even if that login step then fails.
            loginButton.setVisibility(value ? View.GONE : View.VISIBLE);
        }
    }
}
