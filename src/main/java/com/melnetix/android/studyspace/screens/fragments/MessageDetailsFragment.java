/*
 * Displays one Message from the mailbox given by messagesType and drives actions on it through the
 * server and the local database. newInstance keeps the message in a field and the mailbox in the
 * arguments. onCreate reads the mailbox, borrows the api provider from the host and starts a fetch
 * that marks the message read and supplies its recipients, and onCreateView fills the views. Menu
 * items and the invitation buttons queue Volley requests on the app's shared queue. A success
 * updates DatabaseHelper and then either pops the back stack or hides the invitation buttons, and
 * failures go through one shared error listener. Offline, deletion and read state are recorded
 * only in the database, while reply, recovery and invitation answers show an error dialog instead.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Message;
import com.melnetix.android.studyspace.objects.Recipient;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.MessagesActivity;
import com.melnetix.android.studyspace.screens.activities.NewMessageActivity;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one message of a mailbox and offers reply, delete, recover and the answer to an attached
 * invitation. It must only ever be hosted by MessagesActivity, whose api provider it uses.
 */
public class MessageDetailsFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key for the mailbox type, which survives recreation through the arguments bundle,
     * unlike the message.
     */
    private static final String ARG_MESSAGES_TYPE = "messages_type";

    /**
     * Message is not Parcelable, so it is kept in a field; the instance is retained so that a
     * configuration change keeps it.
     */
    private Message message;
    /**
     * Mailbox the message was opened from: 0 inbox, 1 sent, 2 trash.
     */
    private int messagesType;
    private Utils mUtils;
    private DatabaseHelper dbHelper;
    /**
     * Borrowed from the hosting MessagesActivity in onCreate; every server request this fragment
     * sends is built by it.
     */
    private StudySpaceApiProvider studySpaceApiProvider;

    /**
     * These views are kept because callbacks reach them after onCreateView; the server fetch
     * started in onCreate may answer before they exist, so callbacks check them for null.
     */
    private TextView recipients;
    private LinearLayout recipientsLayout;
    private LinearLayout invitationLayout;

    /**
     * Asking for the options menu here makes onCreateOptionsMenu run. Because the instance is
     * retained, onCreate runs once per fragment, so a configuration change neither loses the
     * message field nor repeats the fetch.
     */
    public static MessageDetailsFragment newInstance(Message message, int messagesType) {
        MessageDetailsFragment fragment = new MessageDetailsFragment();
        fragment.message = message;
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGES_TYPE, messagesType);
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are always set by newInstance; a fragment built any other way would fail
        // here with a null bundle.
        messagesType = getArguments().getInt(ARG_MESSAGES_TYPE);
        mUtils = new Utils();
        dbHelper = DatabaseHelper.getInstance(getActivity());
        // The cast throws ClassCastException when the host is any activity other than
        // MessagesActivity.
        studySpaceApiProvider = ((MessagesActivity) getActivity()).studySpaceApiProvider;
        // The request starts before the view is inflated, so its reply handler must tolerate a
        // missing view.
        getMessageFromServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_message_details, container, false);

        NetworkImageView avatar = (NetworkImageView) mView.findViewById(R.id.message_details_avatar);
        // The default and error images are set before the url, so a missing or failing avatar
        // shows the empty avatar.
        avatar.setDefaultImageResId(R.drawable.empty_avatar);
        avatar.setErrorImageResId(R.drawable.empty_avatar);
        avatar.setImageUrl("https://learning-portal.example" + message.getAvatarLink(), StudyspaceApp.getImageLoader());
        ((TextView) mView.findViewById(R.id.message_details_sender)).setText(message.getSenderName());
        ((TextView) mView.findViewById(R.id.message_details_date)).setText(mUtils.convertTime(message.getCreatedAt()));
        ((TextView) mView.findViewById(R.id.message_details_subject)).setText(message.getSubject());
        // The text view links web addresses; links to groups, organizations and invitations come
        // back to MessagesActivity.onNewIntent.
        ((TextView) mView.findViewById(R.id.message_details_text)).setText(message.getText());

        recipientsLayout = (LinearLayout) mView.findViewById(R.id.message_details_recipients_layout);
        recipients = (TextView) mView.findViewById(R.id.message_details_recipients);
        showRecipients();

        invitationLayout = (LinearLayout) mView.findViewById(R.id.invitation_container);
        // The invitation section is shown only when the message carries an invitation; onClick
        // relies on this, because it reads the invitation's ticket without a null check.
        invitationLayout.setVisibility(message.getInvitation() != null ? View.VISIBLE : View.GONE);
        ((Button) mView.findViewById(R.id.btn_inv_acc)).setOnClickListener(this);
        ((Button) mView.findViewById(R.id.btn_inv_dec)).setOnClickListener(this);
        return mView;
    }

    /**
     * Recipients come only with a fresh server reply (the database doesn't keep them), and are
     * shown for sent mail only.
     */
    private void showRecipients() {
        List<String> names = new ArrayList<>();
        // Mailboxes other than sent, or a message with no recipient list yet, leave the list
        // empty.
        if (messagesType == 1 && message.getRecipients() != null) {
            for (Recipient recipient : message.getRecipients()) {
                names.add(recipient.getName());
            }
        }
        // Two recipients named X and Y become "X, Y"; an empty list joins to an empty string and
        // hides the whole row.
        recipients.setText(TextUtils.join(", ", names));
        recipientsLayout.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Fetching a message marks it read on the server. The database copy is marked read, flagged
     * for the later sync, after a successful fetch or at once when offline.
     */
    private void getMessageFromServer() {
        // When online, the read flag waits for the server's answer, so a failed fetch leaves the
        // stored copy unread.
        if (mUtils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.getMessageById(message.getId(),
                    new Response.Listener<Message>() {
                        @Override
                        public void onResponse(Message response) {
                            // The message is marked read even if the fragment is no longer added,
                            // since this touches only the message object and the database, not the
                            // view.
                            markAsRead();
                            message.setRecipients(response.getRecipients());
                            // The reply can arrive before onCreateView has run or after the
                            // fragment has left its activity; then the recipients are stored and
                            // shown by the next onCreateView.
                            if (isAdded() && recipients != null) {
                                showRecipients();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only failures that carry an HTTP response are passed to relogin;
                            // failures without any response are ignored here.
                            if (isAdded() && error.networkResponse != null) {
                                Utils.relogin(getActivity(), error);
                            }
                        }
                    }
            ));
        } else {
            markAsRead();
        }
    }

    private void markAsRead() {
        // Only inbox messages carry a read state here, and a message already read is skipped, so
        // the database is written at most once per message.
        if (messagesType == 0 && !message.isRead()) {
            message.setRead(true);
            dbHelper.markMessageAsRead(message.getId());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message_details, menu);
        // Only received mail can be answered; trash offers recovery instead of deletion.
        menu.findItem(R.id.message_reply).setVisible(messagesType == 0);
        // Inbox and sent mail can be deleted, which moves them to trash.
        menu.findItem(R.id.message_delete).setVisible(messagesType != 2);
        menu.findItem(R.id.message_recover).setVisible(messagesType == 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item handled in the switch reports true; anything else gets the superclass's
        // answer.
        boolean value = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The activity's back handling pops this fragment and returns to the mailbox list.
                getActivity().onBackPressed();
                break;
            case R.id.message_reply:
                reply();
                break;
            case R.id.message_delete:
                deleteMessage();
                break;
            case R.id.message_recover:
                recoverMessage();
                break;
            default:
                value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    /**
     * NewMessageActivity takes the id of the message being answered as "message_receiver"; the
     * sender's name labels the fixed recipient and the subject gets "Re: ".
     */
    private void reply() {
        if (mUtils.isOnline(getActivity())) {
            Intent intent = new Intent(getActivity(), NewMessageActivity.class);
            intent.putExtra("message_receiver", message.getId());
            intent.putExtra("reply_message", true);
            intent.putExtra("message_username", message.getSenderName());
            intent.putExtra("message_subject", message.getSubject());
            startActivity(intent);
        } else {
            // Offline, no activity is started; the user only sees the online-only error.
            mUtils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Online the message moves to trash once the server confirms. Offline it is only flagged
     * deleted, and MailListFragment.syncMessages sends the deletion later.
     */
    private void deleteMessage() {
        if (mUtils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.deleteMessage(message.getId(),
                    new Response.Listener<boolean[]>() {
                        @Override
                        public void onResponse(boolean[] result) {
                            // result[0] is the server's success flag; when it is false nothing
                            // changes and the screen stays open.
                            if (result[0]) {
                                // The second argument is true here, after the server has
                                // confirmed, and false in the offline branch, where the deletion
                                // still has to be sent.
                                dbHelper.setMessageAsDeleted(message.getId(), true);
                                close();
                            }
                        }
                    }, errorListener));
        } else {
            dbHelper.setMessageAsDeleted(message.getId(), false);
            close();
        }
    }

    /**
     * A received message goes back to the inbox, a sent one (type 1) to the sent box.
     */
    private void recoverMessage() {
        if (mUtils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.recoverMessage(message.getId(),
                    new Response.Listener<boolean[]>() {
                        @Override
                        public void onResponse(boolean[] result) {
                            if (result[0]) {
                                // The flag is true for every message type except 1, so a received
                                // message of type 0 passes true.
                                dbHelper.recoverMessage(message.getId(), message.getMessageType() != 1);
                                close();
                            }
                        }
                    }, errorListener));
        } else {
            mUtils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Sends the answer to the attached invitation; its buttons hide once the server has it.
     */
    private void answerInvitation(Request<?> answer) {
        // The request is already built by the caller; offline it is simply never queued.
        if (mUtils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(answer);
        } else {
            mUtils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Back to the mailbox, whose onResume reloads the list.
     */
    private void close() {
        // close can run from a Volley callback after the user has left the screen; without an
        // activity there is no back stack to pop.
        if (isAdded()) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Shared by delete, recover and both invitation answers. An UNAUTHORIZED status triggers
     * relogin; any other failure, including one with no response at all, shows the generic error
     * dialog.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (isAdded()) {
                if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                    Utils.relogin(getActivity(), error);
                } else {
                    mUtils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                }
            }
        }
    };

    /**
     * When result[0] is false the buttons stay visible, so the user can answer again.
     */
    private Response.Listener<boolean[]> invitationListener = new Response.Listener<boolean[]>() {
        @Override
        public void onResponse(boolean[] result) {
            if (isAdded()) {
                invitationLayout.setVisibility(result[0] ? View.GONE : View.VISIBLE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the accept and decline buttons register this listener, and both exist only inside
        // the invitation section, which is visible just when an invitation is present.
        String ticket = message.getInvitation().getTicket();
        switch (v.getId()) {
            case R.id.btn_inv_acc:
                answerInvitation(studySpaceApiProvider.acceptInvitation(ticket, invitationListener, errorListener));
                break;
            case R.id.btn_inv_dec:
                answerInvitation(studySpaceApiProvider.declineInvitation(ticket, invitationListener, errorListener));
                break;
        }
    }
}
