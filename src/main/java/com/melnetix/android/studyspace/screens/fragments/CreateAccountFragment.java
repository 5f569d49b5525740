/*
 * Account registration form shown inside LoginActivity, optionally prefilled with an email passed
 * to newInstance. The submit button runs allowedToRegister, which checks connectivity, terms
 * acceptance and every field. If those pass, registerUser sends the request through the activity's
 * API provider while the progress bar is shown. A successful response is accepted only if an
 * access token is present in preferences; the user info is then written to the database and
 * LoginActivity opens the main screen, while failures hide the progress bar and show an error.
 * Other buttons open the terms screen, start Facebook sign-up or return to sign-in.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.ParseCreateAccountError;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.UserInfo;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.LoginActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CreateAccountFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_EMAIL = "email";
    private ProgressBar mProgressBar;
    private String email;
    private EditText userEmail;
    private EditText userLastName;
    private EditText userFirstName;
    private EditText userEmailConfirm;
    private EditText userPassword;
    private EditText userPasswordConfirm;
    private CheckBox termsReaded;

    private Utils utils;

    /**
     * Required empty public constructor
     */
    public CreateAccountFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment CreateAccountFragment.
     */
    public static CreateAccountFragment newInstance(String email) {
        // The email goes into the arguments Bundle, so onCreate reads it back even when the
        // framework recreates the fragment.
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key leaves email null, and setText in onCreateView then shows an empty
            // field.
            email = getArguments().getString(ARG_EMAIL);
        }
        utils = new Utils();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_create_account, container, false);
        userFirstName = (EditText) mView.findViewById(R.id.register_first_name);
        userLastName = (EditText) mView.findViewById(R.id.register_last_name);
        userEmail = (EditText) mView.findViewById(R.id.register_email);
        userEmail.setText(email);
        userEmailConfirm = (EditText) mView.findViewById(R.id.register_email_confirm);
        userPassword = (EditText) mView.findViewById(R.id.register_password);
        userPasswordConfirm = (EditText) mView.findViewById(R.id.register_password_confirm);
        termsReaded = (CheckBox) mView.findViewById(R.id.terms_readed);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.register_progress);
        View terms = mView.findViewById(R.id.terms);
        View submitButton = mView.findViewById(R.id.submit_button);
        View registerFacebook = mView.findViewById(R.id.register_with_facebook);
        View signIn = mView.findViewById(R.id.register_sign_in);
        terms.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        registerFacebook.setOnClickListener(this);
        signIn.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.terms:
                // Replaces the form in login_container with the terms screen and adds the step to
                // the back stack, so Back returns to this form.
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.login_container, new TermsFragment())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.submit_button:
                startRegistration();
                break;
            case R.id.register_with_facebook:
                // Facebook sign-up is handed to LoginActivity only when online; otherwise an error
                // dialog is shown.
                if (utils.isOnline(getActivity())) {
                    ((LoginActivity) getActivity()).onFacebookButtonClick();
                } else {
                    utils.showErrorDialog(getActivity(), getString(R.string.error_no_internet));
                }
                break;
            case R.id.register_sign_in:
                // Sign-in is reached by going back through the activity's Back handling rather
                // than by opening a new screen.
                getActivity().onBackPressed();
                break;

            default:
                break;
        }
    }


    /**
     * The progress bar is shown only once validation passes; the failure paths of registerUser
     * hide it again.
     */
    private void startRegistration() {
        if (allowedToRegister()) {
            setProgress(true);
            registerUser();
        }
    }

    /**
     * Returns true only when every check passes. Connectivity and terms are checked first, and
     * each returns early with a dialog and no field errors. All field checks then run, so each
     * invalid field gets its own error, and focus goes to the last failing check in the order
     * confirm password, password, email confirm, email, last name, first name. Example: mismatched
     * passwords plus an empty first name mark both fields and focus first name.
     */
    private boolean allowedToRegister() {
        boolean isCancel = false;
        View requestedView = null;
        // Errors from an earlier attempt are removed first, so only the current problems are
        // shown.
        clearErrors();
        if (!utils.isOnline(getActivity())) {
            utils.showErrorDialog(getActivity(), getString(R.string.error_no_internet));
            return false;
        }

        if (!termsReaded.isChecked()) {
            utils.showErrorDialog(getActivity(), getString(R.string.terms_and_conditions_agree));
            return false;
        }

        // The password fields are compared as plain strings; isValidPassword below applies the
        // format rule to the first field only.
        if (!userPassword.getText().toString().equals(userPasswordConfirm.getText().toString())) {
            userPasswordConfirm.setError(getString(R.string.confirm_password));
            requestedView = userPasswordConfirm;
            isCancel = true;
        }

        if (!utils.isValidPassword(userPassword.getText())) {
            userPassword.setError(getString(R.string.error_invalid_password));
            requestedView = userPassword;
            isCancel = true;
        }

        // An empty email fails here even when both fields are empty, since the equality test alone
        // would let that pass.
        if (userEmail.getText().toString().isEmpty() ||
                !userEmail.getText().toString().equals(userEmailConfirm.getText().toString())) {
            userEmailConfirm.setError(getString(R.string.email_invalid_confirm));
            requestedView = userEmailConfirm;
            isCancel = true;
        }

        if (!utils.isValidEmail(userEmail.getText())) {
            userEmail.setError(getString(R.string.email_invalid));
            requestedView = userEmail;
            isCancel = true;
        }

        if (userLastName.getText().toString().isEmpty()) {
            userLastName.setError(getString(R.string.last_name_invalid));
            requestedView = userLastName;
            isCancel = true;
        }

        if (userFirstName.getText().toString().isEmpty()) {
            userFirstName.setError(getString(R.string.first_name_invalid));
            requestedView = userFirstName;
            isCancel = true;
        }

        // requestedView is non-null whenever isCancel is true, because every check that sets one
        // also sets the other.
        if (isCancel) {
            requestedView.requestFocus();
        }
        ((LoginActivity) getActivity()).hideSoftKeyboard();
        // The keyboard is hidden whenever the field checks have run, whatever their outcome,
        // before the result is returned.
        return !isCancel;
    }

    private void clearErrors() {
        userFirstName.setError(null);
        userLastName.setError(null);
        userEmail.setError(null);
        userEmailConfirm.setError(null);
        userPassword.setError(null);
        userPasswordConfirm.setError(null);
    }

    /**
     * Sends the entered names, email and password. The activity cast assumes the form is hosted in
     * LoginActivity.
     */
    private void registerUser() {
        StudyspaceApp
                .getRequestQueue()
                .add(((LoginActivity) getActivity()).studySpaceApiProvider.registerUser(
                        userFirstName.getText().toString(),
                        userLastName.getText().toString(),
                        userEmail.getText().toString(),
                        userPassword.getText().toString(),
                        new Response.Listener<UserInfo>() {
                            @Override
                            public void onResponse(UserInfo response) {
                                // An empty token, or the literal text "null", counts as no
                                // session. While the fragment is attached, the progress bar is
                                // hidden and a generic error is shown; in every case nothing is
                                // written to the database.
                                if (TextUtils.isEmpty(PreferenceHelper.getAccessToken())
                                        || PreferenceHelper.getAccessToken().equals("null")) {
                                    if (isAdded() && getActivity() != null) {
                                        setProgress(false);
                                        utils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                                    }
                                    return;
                                }
                                // The user info is saved before navigation. Only a true result
                                // opens the main screen, and a false result hides the progress bar
                                // and shows a generic error; both are skipped if the fragment is
                                // no longer attached.
                                DatabaseHelper.getInstance(getActivity()).updateUserInfo(response, new DataBaseInteractionInterface<Boolean>() {
                                    @Override
                                    public void onResponseFromDb(Boolean entity) {
                                        if (isAdded()) {
                                            if (entity) {
                                                ((LoginActivity) getActivity()).startMainActivity();
                                            } else {
                                                setProgress(false);
                                                utils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                                            }
                                        }
                                    }
                                });

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // A fragment that is detached or has no activity ignores the
                                // error, since getString needs an attached host.
                                if (!isAdded() || getActivity() == null) {
                                    return;
                                }
                                setProgress(false);
                                // The error text parsed from the response is shown on the email
                                // field; an empty result falls back to the incorrect-login
                                // message.
                                String errorString = new ParseCreateAccountError().parseError(error);
                                if(TextUtils.isEmpty(errorString)) {
                                    errorString = getString(R.string.error_incorrect_login);
                                }
                                userEmail.setError(errorString);
                                userEmail.requestFocus();
                            }
                        }
                ));


    }

    /**
     * Shows the bar for true; for false it is set to GONE, which also removes it from the layout.
     */
    private void setProgress(boolean value) {
        mProgressBar.setVisibility(value ? View.VISIBLE : View.GONE);
    }


}
