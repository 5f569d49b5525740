/*
 * Sends an invitation for one e-mail address to the group or organization named by the intent
 * extras. onCreate reads the target kind and id once and shapes the form. onClick checks
 * connectivity and the address, then sendInvitation posts both together with the leader flag
 * through Volley. Its callbacks finish the screen on success or restore the send button on
 * failure, and do nothing once onDestroy has set isDestroyed.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Invitation;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Invites a user by e-mail into a group ("invitation_type" true) or an organization (false);
 * "source_id" is the group's or organization's id. Only a group invitation offers the leader
 * choice, since the server always takes organization invitees as leaders.
 */
public class InviteUserActivity extends BaseActivity implements View.OnClickListener {

    private EditText email;
    private CheckBox asLeader;
    private ProgressBar mProgressBar;
    private View sendButton;
    private boolean forGroup;
    /**
     * Id of the group or organization; it is sent unchanged with every invitation from this
     * screen.
     */
    private int sourceId;
    private Utils utils;
    private boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_user);
        utils = new Utils();
        // A missing extra defaults to a group invitation, and a missing id to 0.
        forGroup = getIntent().getBooleanExtra("invitation_type", true);
        sourceId = getIntent().getIntExtra("source_id", 0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(forGroup ? R.string.invite_to_group : R.string.invite_to_organization);

        email = (EditText) findViewById(R.id.invite_email);
        asLeader = (CheckBox) findViewById(R.id.invite_as_leader);
        // Hidden for organizations, but its checked state is still read in onClick and sent.
        asLeader.setVisibility(forGroup ? View.VISIBLE : View.GONE);
        mProgressBar = (ProgressBar) findViewById(R.id.invite_progress);
        sendButton = findViewById(R.id.invite_send);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clears the error from a previous attempt so only current problems are marked.
        email.setError(null);
        if (!utils.isOnline(this)) {
            utils.showErrorDialog(this, getString(R.string.error_available_online_only));
        } else if (!utils.isValidEmail(email.getText())) {
            email.setError(getString(R.string.email_invalid));
            email.requestFocus();
        } else {
            // The spinner replaces the send button, so the invitation cannot be sent twice while a
            // request is pending.
            setProgress(true);
            sendInvitation(email.getText().toString(), asLeader.isChecked());
        }
    }

    private void sendInvitation(String address, boolean isLeader) {
        StudyspaceApp.getRequestQueue().add(StudySpaceApiProvider.getInstance().sendInvitation(
                address, forGroup, sourceId, isLeader,
                new Response.Listener<Invitation>() {
                    @Override
                    public void onResponse(Invitation response) {
                        // The returned Invitation is not used; success only shows a toast and
                        // closes the screen.
                        if (!isDestroyed) {
                            Toast.makeText(InviteUserActivity.this, R.string.invitation_sent, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isDestroyed) {
                            return;
                        }
                        // Shows the send button again so the unchanged address can be resent.
                        setProgress(false);
                        // A 401 sends the user to log in again; any other failure keeps the form.
                        if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                            Utils.relogin(InviteUserActivity.this, error);
                        } else {
                            utils.showErrorDialog(InviteUserActivity.this, getString(R.string.server_error));
                        }
                    }
                }));
    }

    private void setProgress(boolean value) {
        mProgressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back key.
            onBackPressed();
        } else {
            value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    @Override
    protected void onDestroy() {
        // Checked by both callbacks, since Volley may deliver the reply after this activity is
        // gone.
        isDestroyed = true;
        super.onDestroy();
    }
}
