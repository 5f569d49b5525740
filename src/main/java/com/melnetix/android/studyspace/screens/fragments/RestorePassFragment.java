/*
 * Lets the user request password-reset instructions for an email address. The address comes
 * prefilled from the fragment arguments and is checked for connectivity and format on tap. It is
 * then sent through the LoginActivity's API provider on the Volley queue. The success listener
 * shows a toast or marks the field invalid, while the error listener reads the raw response body
 * and treats one exact JSON string as an unknown address. setProgress swaps the send button for a
 * spinner while a request runs, and setEmailError is shared by local validation and both server
 * paths.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.ParseRestorePass;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.LoginActivity;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class RestorePassFragment extends Fragment implements View.OnClickListener{

    /**
     * Key under which newInstance stores the email and onCreate reads it back.
     */
    private static final String ARG_EMAIL = "email";

    private EditText emailAddress;
    private ProgressBar mProgressBar;
    private View sendButton;
    private String email;
    private Utils mUtils;

    public static RestorePassFragment newInstance(String email) {
        RestorePassFragment fragment = new RestorePassFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        // Keeping the email in the arguments bundle lets it survive the system recreating the
        // fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mUtils = new Utils();
        if(getArguments() != null)
            email = getArguments().getString(ARG_EMAIL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle data){
        View mView = inflater.inflate(R.layout.fragment_restore_pass, vg, false);
        emailAddress = (EditText) mView.findViewById(R.id.forgotten_email);
        mProgressBar = (ProgressBar)mView.findViewById(R.id.restore_progress);
        sendButton = mView.findViewById(R.id.send_instructions_button);

        View backButton = mView.findViewById(R.id.forgot_pass_back);

        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Shows the address from newInstance, or the last one typed and sent, since onClick
        // overwrites email on each send.
        emailAddress.setText(email);
        emailAddress.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.send_instructions_button:
                // Clears an error left from an earlier attempt before the input is checked again.
                emailAddress.setError(null);

                // When offline, a dialog is shown and nothing is sent; the typed text is not even
                // read.
                if (mUtils.isOnline(getActivity())) {
                    email = emailAddress.getText().toString();
                    // Empty or malformed addresses are stopped here and never reach the network.
                    if (TextUtils.isEmpty(email) || !mUtils.isValidEmail(email))
                        setEmailError();
                    else {
                        ((LoginActivity) getActivity()).hideSoftKeyboard();
                        restorePassByEmail(email);
                        // The spinner replaces the send button right after queuing and both
                        // listeners restore it, so the button cannot send a second request while
                        // one is running.
                        setProgress(true);
                    }
                } else
                    mUtils.showErrorDialog(getActivity(), getString(R.string.error_no_internet));
                break;

            case R.id.forgot_pass_back:
                getActivity().onBackPressed();
                break;

        }
    }

    private void restorePassByEmail(String email){
        StudyspaceApp.getRequestQueue().add(((LoginActivity)getActivity()).studySpaceApiProvider.restorePassword(email,
                new Response.Listener<ParseRestorePass>() {
                    @Override
                    public void onResponse(ParseRestorePass response) {
                        // Both checks skip the UI work if the reply arrives after the fragment
                        // left its activity.
                        if (isAdded() && getActivity() != null){
                            // A reply saying no instructions were sent is shown the same way as an
                            // invalid address.
                            if(response.isInstructionsSent()) {
                                Toast.makeText(getActivity(), R.string.login_sent_instructions, Toast.LENGTH_LONG).show();
                            }else{
                                setEmailError();
                            }
                            setProgress(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(isAdded()){
                            setProgress(false);
                            // networkResponse is null when no HTTP reply arrived, for example on a
                            // timeout; reading its data then throws the NullPointerException
                            // caught below, which shows the generic error.
                            NetworkResponse networkResponse = error.networkResponse;
                            String errorString;
                            try {
                                // The body is decoded with the charset named in the reply's
                                // headers before being compared.
                                errorString = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                                // The match is on the exact text, so a body with different spacing
                                // or extra fields falls through to the generic error dialog.
                                if(errorString.equals("{\"error\": \"Email not found\"}")){
                                    setEmailError();
                                }else{
                                    mUtils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                                }

                            } catch (UnsupportedEncodingException e) {
                                mUtils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                                e.printStackTrace();
                            } catch (NullPointerException e){
                                mUtils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                                e.printStackTrace();
                            }
                        }
                    }
                }));
    }

    /**
     * Also moves focus to the field so the error message is shown to the user.
     */
    private void setEmailError(){
        emailAddress.setError(getString(R.string.error_invalid_email));
        emailAddress.requestFocus();
    }

    /**
     * The spinner and the send button are always shown opposite to each other.
     */
    private void setProgress(boolean value){
        mProgressBar.setVisibility(value ? View.VISIBLE:View.GONE);
        sendButton.setVisibility(value?View.GONE:View.VISIBLE);
    }
}
