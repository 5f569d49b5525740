/*
 * Lets a user set a new password from a reset link passed in as an argument. When the device is
 * online, the change button validates the two password fields, cuts the reset token out of the
 * link and sends password and token through the host LoginActivity's API provider. While the
 * request runs, the progress bar replaces the button. If the response arrives while a stored
 * access token exists, the saved user info is updated and the main screen opens; errors lead to a
 * relogin or a short toast.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.UserInfo;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.LoginActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class NewPassFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_LINK = "link";
    // User's new password
    private EditText password;
    // Confirmation of new password
    private EditText passwordConfirm;
    // URL of the page
    private String link;
    // Entered new password
    private String newPass;
    // Progress bar
    private ProgressBar mProgressBar;
    // View for change password button
    private View sendButton;

    private Utils mUtils;

    public NewPassFragment() {
        // Required empty public constructor
    }

    /**
     * The link goes into the arguments Bundle, which the framework restores when it re-creates the
     * fragment.
     */
    public static NewPassFragment newInstance(String link) {
        NewPassFragment fragment = new NewPassFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LINK, link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUtils = new Utils();
        if (getArguments() != null) {
            link = getArguments().getString(ARG_LINK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_new_pass, container, false);

        password = (EditText) mView.findViewById(R.id.new_pass);
        passwordConfirm = (EditText) mView.findViewById(R.id.new_pass_confirm);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.new_pass_progress);
        sendButton = mView.findViewById(R.id.change_pass_btn);

        View backButton = mView.findViewById(R.id.new_pass_back);

        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focus starts on the first password field once the activity exists.
        password.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // The send and back buttons share this listener and are told apart by view id. Both paths
        // require the host to be a LoginActivity.
        switch (v.getId()) {
            case R.id.change_pass_btn: {
                // Validation and sending start only when online. Otherwise an error dialog is
                // shown and nothing is sent.
                if (mUtils.isOnline(getActivity()))
                    newPassValidation();
                else
                    mUtils.showErrorDialog(getActivity(),
                            getString(R.string.error_no_internet));
                break;
            }
            case R.id.new_pass_back:
                ((LoginActivity) getActivity()).openLoginFragment();
                break;
            default: break;
        }
    }

    /**
     * Method which validates new password
     */
    private void newPassValidation() {
        // Old errors are cleared first so only the problems from this attempt are shown.
        password.setError(null);
        passwordConfirm.setError(null);

        newPass = password.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Both checks always run. If the password itself is invalid, focus moves to it even when
        // the confirmation also mismatches.
        if (!newPass.equals(passwordConfirm.getText().toString())) {
            passwordConfirm.setError(getString(R.string.confirm_password));
            focusView = passwordConfirm;
            cancel = true;
        }

        if (!mUtils.isValidPassword(newPass)) {
            password.setError(getString(R.string.error_invalid_password));
            focusView = password;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            ((LoginActivity) getActivity()).hideSoftKeyboard();
            setProgress(true);
            // The first replaceAll drops everything from "&url_id" to the end, and the second
            // drops everything up to and including the URL-encoded "reset_password_token=" marker.
            // For example, "p?reset_password_token%3Dabc&url_id=7" becomes
            // "p?reset_password_token%3Dabc" and then "abc".
            final String token = link.replaceAll("&url_id..*", "").replaceAll("..*reset_password_token%3D", "");
            sendNewPassword(newPass, token);
        }
    }

    /**
     * Method which sends new password to server
     *
     * @param password - new password
     * @param token - token
     */
    private void sendNewPassword(String password, String token) {
        StudyspaceApp.getRequestQueue().add(((LoginActivity)getActivity()).studySpaceApiProvider.changePassword(password,
                token, new Response.Listener<UserInfo>() {

                    @Override
                    public void onResponse(UserInfo response) {
                        if (isAdded() && getActivity() != null) {
                            // The user moves on only when the stored access token is not the text
                            // "null". The main activity starts right after the update call, and
                            // the update's callback does nothing.
                            if (!PreferenceHelper.getAccessToken().equals("null") && isAdded()) {
                                DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
                                db.updateUserInfo(response, new DataBaseInteractionInterface<Boolean>() {
                                    @Override
                                    public void onResponseFromDb(Boolean entity) {

                                    }
                                });
                                ((LoginActivity) getActivity()).startMainActivity();
                            }
                            // Progress is cleared whether or not the main screen was opened, so
                            // the button reappears.
                            setProgress(false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAdded()) {
                            setProgress(false);
                            // Only the provider's UNAUTHORIZED status leads to a relogin. Other
                            // failures, including ones without a network response, show a short
                            // server-error toast.
                            if (error.networkResponse != null
                                    && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                Utils.relogin(getActivity(), error);
                            } else {
                                Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }));
    }

    /**
     * Method for hiding & showing progress bar
     *
     * @param value - status of progress bar
     */
    private void setProgress(boolean value) {
        // Hiding the button while the request runs keeps it from being pressed again before a
        // response arrives.
        mProgressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(value ? View.GONE : View.VISIBLE);
    }
}
