/*
 * Collects feedback text and a type from a spinner and sends them in one Volley request. onClick
 * checks connectivity and the text, switches the form into its progress state and calls
 * sendFeedback. The callbacks either finish the screen or restore the button and show an error.
 * The isDestroyed flag, set in onDestroy, is what every callback checks before touching views.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Sends the user's feedback text with its type (the position in feedback_types) to the server.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText feedbackText;
    private Spinner feedbackType;
    private ProgressBar mProgressBar;
    private View sendButton;
    private Utils utils;
    /**
     * The request is not cancelled in onDestroy, so Volley can still deliver a reply afterwards;
     * the callbacks read this flag and do nothing then.
     */
    private boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        utils = new Utils();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.feedback_title);

        feedbackText = (EditText) findViewById(R.id.feedback_text);
        feedbackType = (Spinner) findViewById(R.id.feedback_type);
        mProgressBar = (ProgressBar) findViewById(R.id.feedback_progress);
        sendButton = findViewById(R.id.feedback_send);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clears an error left from a previous attempt before the checks run.
        feedbackText.setError(null);
        if (!utils.isOnline(this)) {
            utils.showErrorDialog(this, getString(R.string.error_available_online_only));
        } else if (TextUtils.isEmpty(feedbackText.getText().toString().trim())) {
            feedbackText.setError(getString(R.string.feedback_empty));
            feedbackText.requestFocus();
        } else {
            // Hiding the send button stops a second tap from queueing a duplicate request while
            // one is pending.
            setProgress(true);
            // The text sent is the untrimmed original, although text of only spaces was refused
            // above; the type is the spinner's selected position, e.g. 0 for its first entry.
            sendFeedback(feedbackText.getText().toString(), feedbackType.getSelectedItemPosition());
        }
    }

    private void sendFeedback(String text, int type) {
        StudyspaceApp.getRequestQueue().add(StudySpaceApiProvider.getInstance().sendFeedBack(text, type,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!isDestroyed) {
                            Toast.makeText(FeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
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
                        // Brings the send button back so the user can retry with the kept text.
                        setProgress(false);
                        // A 401 sends the user to log in again; any other failure keeps the text.
                        if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                            Utils.relogin(FeedbackActivity.this, error);
                        } else {
                            utils.showErrorDialog(FeedbackActivity.this, getString(R.string.server_error));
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
            // onBackPressed rather than finish, so the up arrow behaves like the back key.
            onBackPressed();
        } else {
            value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so any callback arriving afterwards sees it.
        isDestroyed = true;
        super.onDestroy();
    }
}
