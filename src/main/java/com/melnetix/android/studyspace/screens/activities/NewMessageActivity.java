/*
 * Opens the compose screen from intent extras and hands the collected recipient, subject, body and
 * reply flag to NewMessageFragment. A positive "message_receiver" id builds a Users recipient
 * straight from the extras, using the given username as both name and email. Otherwise
 * "message_user_id" with "group_id" is looked up in the organization or group member table, chosen
 * by "key_org". Subject and text are optional and stay null when absent.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.objects.Recipient;
import com.melnetix.android.studyspace.screens.fragments.NewMessageFragment;

/**
 * New message activity
 */
public class NewMessageActivity extends BaseActivity {

    public StudySpaceApiProvider studySpaceApiProvider;

    private Recipient user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window progress feature must be requested before setContentView; it starts hidden.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminateVisibility(false);
        setContentView(R.layout.activity_new_message);

        studySpaceApiProvider = StudySpaceApiProvider.getInstance();

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);

        Intent intent = getIntent();

        // 0 means no direct receiver, which leads to the database lookup branch.
        int receiver = 0;

        String username = "";
        String subject = null;
        String text = null;
        boolean isReply = false;

        if (intent.getExtras() != null) {
            receiver = intent.getExtras().getInt("message_receiver");
            isReply = intent.getBooleanExtra("reply_message", false);

            if (receiver > 0) {
                //no sense to get additional data from db,
                //just put data from intent form item
                username = intent.getExtras().getString("message_username");

                user = new Recipient();
                user.setEmail(username);
                user.setName(username);
                user.setCategory("Users");
                user.setId(receiver);
            } else {
                int userId = intent.getExtras().getInt("message_user_id");
                int groupId = intent.getExtras().getInt("group_id");
                boolean isFromOrganization = intent.getExtras().getBoolean("key_org", false);

                // A missing or zero user id leaves user null, so the fragment gets no preset
                // recipient.
                if (userId > 0) {
                    user = isFromOrganization ? dbHelper.getOrgUserById(userId, groupId)
                            : dbHelper.getGroupUserById(userId, groupId);
                }

                if (user != null) {
                    user.setCategory("Users");
                }
            }

            if (intent.getExtras().containsKey("message_subject")) {
                subject = intent.getExtras().getString("message_subject");
            }

            if (intent.getExtras().containsKey("message_text")) {
                text = intent.getExtras().getString("message_text");
            }
        }

        // Added only on first creation; after recreation the fragment manager restores it with its
        // own arguments.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.new_message_container, NewMessageFragment
                            .newInstance(isReply, receiver, subject, text, username, user))
                    .commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        // Up acts like back, returning to whichever screen opened the compose view.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            value = super.onOptionsItemSelected(item);
        }
        return value;
    }
}
