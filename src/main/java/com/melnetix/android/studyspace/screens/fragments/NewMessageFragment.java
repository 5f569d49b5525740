/*
 * Composes and sends a private message, either new or as a reply. newInstance packs the starting
 * subject, body or replied message id into arguments, and onCreate unpacks them before the views
 * are filled. Recipients are entered as tokens, and their ids are kept in separate user and group
 * lists as tokens are added or removed. Text typed after the tokens queries the server for
 * matching recipients, which fill the list shared with the adapter. Validation runs from the send
 * menu item or the keyboard's Done action; when it passes, the message is posted through the host
 * NewMessageActivity's API provider and the screen closes.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Message;
import com.melnetix.android.studyspace.objects.Recipient;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.NewMessageActivity;
import com.melnetix.android.studyspace.widgets.RecipientsAutoCompleteView;
import com.melnetix.android.studyspace.widgets.adapters.RecipientsAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The fragment is its own TextWatcher on the recipient field, attached only for new messages, so
 * typing there triggers recipient lookups.
 */
public class NewMessageFragment extends Fragment implements TextWatcher {

    private static final String ARG_USERNAME = "username";
    private static final String ARG_SUBJECT = "subject";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_ID = "message_id";

    private RecipientsAutoCompleteView mUserName;
    private EditText mSubject;
    private EditText mMessageBody;
    /**
     * Id of the message being answered. It stays 0 unless the arguments mark a reply, and 0 is
     * what turns on recipient id collection and the recipient check.
     */
    private int replyingMessageId;
    private String subject;
    private String message;
    // Object for helper methods
    private Utils mUtils;
    /**
     * Ids of chosen recipient tokens, split by category: "Users" goes here and any other category
     * goes to the groups list. Duplicate ids are not added.
     */
    private List<Integer> recipientsUsersArray = new ArrayList<>();
    private List<Integer> recipientsGroupsArray = new ArrayList<>();
    private MenuItem sendMessageItem;
    private RecipientsAdapter adapter;
    /**
     * Backing list shared with the adapter. getRecipients replaces its contents in place so the
     * adapter shows the new results.
     */
    private List<Recipient> recipientList = new ArrayList<>();
    /**
     * Text of the recipient field at the moment the last token was added. It is stripped from the
     * typed text so that only the new search query remains.
     */
    private String replace = "";
    /**
     * Recipient fixed by the caller. When set, it is added as the only token and the recipient
     * field is disabled.
     */
    private Recipient groupUser;


    public NewMessageFragment() {
        // Required empty public constructor
    }

    /**
     * Starts a non-reply message: isReply is false and no body is passed. A positive messageId
     * therefore still stores the subject, which later gets the "Re: " prefix, but
     * replyingMessageId stays 0.
     */
    public static NewMessageFragment newInstance(int messageId,
                                                 String subject, String userName, Recipient user) {
        return NewMessageFragment.newInstance(false, messageId, subject, null, userName, user);
    }

    /**
     * At most one argument set is stored, chosen in this order: a positive messageId stores id,
     * subject, user name and reply flag; otherwise a non-null message stores only the body;
     * otherwise a non-null subject stores only the subject. With none of these, no arguments are
     * set and the form starts empty.
     */
    public static NewMessageFragment newInstance(boolean isReply, int messageId,
                                                 String subject, String message, String userName, Recipient user) {
        NewMessageFragment fragment = new NewMessageFragment();
        fragment.groupUser = user;
        if (messageId > 0) {
            Bundle args = new Bundle();
            args.putInt(ARG_MESSAGE_ID, messageId);
            args.putString(ARG_SUBJECT, subject);
            args.putString(ARG_USERNAME, userName);
            args.putBoolean("reply_message", isReply);
            fragment.setArguments(args);
        } else if (message != null) {
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            fragment.setArguments(args);
        } else if (subject != null) {
            Bundle args = new Bundle();
            args.putString(ARG_SUBJECT, subject);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mUtils = new Utils();
        if (getArguments() != null) {
            // The id is read only for replies. getBoolean yields false when the flag is absent, as
            // in the body-only or subject-only argument sets.
            boolean isReply = getArguments().getBoolean("reply_message");
            if (isReply) replyingMessageId = getArguments().getInt(ARG_MESSAGE_ID);
            // Any stored subject is prefixed, so "Exam" becomes "Re: Exam". A missing subject
            // becomes the empty string, which onViewCreated then leaves unset.
            subject = getArguments().
                    getString(ARG_SUBJECT) == null ? "" :
                    "Re: " + getArguments().getString(ARG_SUBJECT);
            message = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_message, container, false);
        mUserName = (RecipientsAutoCompleteView) view.findViewById(R.id.message_receiver);
        mUserName.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        mSubject = (EditText) view.findViewById(R.id.message_new_subject);
        mMessageBody = (EditText) view.findViewById(R.id.message_body);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only non-empty values are prefilled, so an absent argument leaves the field as the
        // layout defines it.
        if (!TextUtils.isEmpty(subject))
            mSubject.setText(subject);
        if (!TextUtils.isEmpty(message))
            mMessageBody.setText(message);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter needs the activity, so it is built here. It wraps recipientList directly, so
        // later changes to that list reach the dropdown.
        adapter = new RecipientsAdapter(getActivity(), R.layout.recepient_autocomplete_layout,
                recipientList);

        mUserName.setAdapter(adapter);

        mUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkIsValid();
                }
                // Returning false lets the keyboard's default Done handling continue after
                // validation.
                return false;
            }
        });

        mUserName.setTokenListener(new TokenCompleteTextView.TokenListener() {
            @Override
            public void onTokenAdded(Object token) {
                // Remembers the full field text at this token so getRecipients can cut it off the
                // next query.
                replace = mUserName.getText().toString();
                Recipient recipient = (Recipient) token;
                Log.d(NewMessageFragment.class.getSimpleName(), "Token added: " + recipient.getEmail());
                // Ids are collected only for new messages. A reply is sent by replyingMessageId,
                // and validation skips the recipient check. Like removal, it ignores tokens
                // without a category (typed freely, so no id).
                if (replyingMessageId == 0 && recipient.getCategory() != null) {
                    if (recipient.getCategory().equals("Users")) {
                        if (!recipientsUsersArray.contains(recipient.getId()))
                            recipientsUsersArray.add(recipient.getId());
                    } else {
                        if (!recipientsGroupsArray.contains(recipient.getId()))
                            recipientsGroupsArray.add(recipient.getId());
                    }
                }
            }

            @Override
            public void onTokenRemoved(Object token) {
                // Removal mirrors addition: tokens without a category carry no stored id and are
                // ignored.
                Recipient recipient = (Recipient) token;
                if (recipient.getCategory() != null) {
                    if (recipient.getCategory().equals("Users")) {
                        if (recipientsUsersArray.contains(recipient.getId()))
                            recipientsUsersArray.remove((Integer) recipient.getId());
                    } else {
                        if (recipientsGroupsArray.contains(recipient.getId()))
                            recipientsGroupsArray.remove((Integer) recipient.getId());
                    }
                }
            }
        });

        // A preset recipient becomes a token, and the field is then disabled so it cannot be
        // changed.
        if (groupUser != null) {
            mUserName.addObject(groupUser);
            mUserName.setEnabled(false);
            mUserName.setClickable(false);
            // Posting defers the focus request until the body view has been attached and laid out.
            mMessageBody.post(new Runnable() {
                @Override
                public void run() {
                    mMessageBody.requestFocus();
                }
            });
        }

        // Replies get no recipient search. For new messages, every text change can start a lookup.
        if (replyingMessageId <= 0) {
            mUserName.addTextChangedListener(this);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.new_message, menu);
        // Kept so showProgress can hide the send action while a request runs.
        sendMessageItem = menu.findItem(R.id.message_send);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.message_send) {
            checkIsValid();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method for checking if message is valid
     */
    private void checkIsValid() {
        // All three checks run, so every empty field is flagged at once. Each failure overwrites
        // focusView, so focus goes to the last failing check in the order recipients, subject,
        // body; for example, an empty subject and an empty body put focus on the subject.
        boolean cancel = false;
        View focusView = null;

        if (mMessageBody.getText().length() == 0) {
            mMessageBody.setError(getString(R.string.error_field_required));
            focusView = mMessageBody;
            cancel = true;
        }

        if (mSubject.getText().length() == 0) {
            mSubject.setError(getString(R.string.error_field_required));
            focusView = mSubject;
            cancel = true;
        }

        // Replies skip this check because they are addressed by replyingMessageId. A new message
        // needs at least one user or group id.
        if (replyingMessageId == 0
                && recipientsUsersArray.size() == 0
                && recipientsGroupsArray.size() == 0) {
            focusView = mUserName;
            mUserName.setError(getString(R.string.error_field_receiver));
            cancel = true;
        }

        if (!cancel) {
            sendMessage(recipientsUsersArray,
                    recipientsGroupsArray,
                    mSubject.getText().toString(),
                    mMessageBody.getText().toString());
        } else {
            final View finalFocusView = focusView;
            // focusView is non-null here because cancel is only set together with it. The focus
            // request is posted to run after the error is displayed.
            focusView.post(new Runnable() {
                @Override
                public void run() {
                    finalFocusView.requestFocus();
                }
            });
        }
    }

    /**
     * Method which sends message to server
     *
     * @param recipientsUsers  - user ids
     * @param recipientsGroups - groups ids
     * @param subject          - subject
     * @param body             - body
     */
    private void sendMessage(List<Integer> recipientsUsers,
                             List<Integer> recipientsGroups, String subject, String body) {
        // The analytics event is logged before the connectivity check, so offline attempts are
        // counted too.
        FlurryAgent.logEvent("Send message to StudySpace users");
        // If phone is online
        if (mUtils.isOnline(getActivity())) {
            showProgress(true);
            // The cast requires the host to be a NewMessageActivity, whose provider builds the
            // request. replyingMessageId goes out as 0 for new messages.
            StudyspaceApp.getRequestQueue().add(((NewMessageActivity) getActivity()).studySpaceApiProvider
                    .sendNewMessage(replyingMessageId,
                            recipientsUsers, recipientsGroups, subject, body,
                            new Response.Listener<Message>() {
                                @Override
                                public void onResponse(Message response) {
                                    // If fragment is attached to Activity
                                    if (isAdded() && getActivity() != null) {
                                        showProgress(false);
                                        // On success, the progress state is cleared and back
                                        // navigation closes the compose screen.
                                        getActivity().onBackPressed();
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // If fragment is attached to Activity
                                    if (isAdded() && getActivity() != null) {
                                        showProgress(false);
                                        // Only the provider's UNAUTHORIZED status triggers a fresh
                                        // login. Any other failure, including one without a
                                        // network response, shows a generic error dialog.
                                        if (error.networkResponse != null
                                                && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                            Utils.relogin(getActivity(), error);
                                        } else {
                                            mUtils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                                        }
                                    }
                                }
                            }
                    )
            );
        } else
            mUtils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
    }

    /**
     * Method for loading recipients which match the text typed after the added tokens
     *
     * @param request - the request string
     */
    private void getRecipients(String request) {
        Log.d(NewMessageFragment.class.getSimpleName(), "Text: " + request);
        // Removes the first literal occurrence of the text captured when the last token was added;
        // Pattern.quote keeps dots or brackets in that text from acting as regex syntax. For
        // example, with replace "Ann, " and request "Ann, bo", the query becomes "bo".
        final String query = request.replaceFirst(Pattern.quote(replace), "");
        Log.d(NewMessageFragment.class.getSimpleName(), "Text after: " + query);
        StudyspaceApp.getRequestQueue().add(((NewMessageActivity)getActivity()).studySpaceApiProvider.getRecipients(query,
                new Response.Listener<List<Recipient>>() {
                    @Override
                    public void onResponse(List<Recipient> response) {
                        // Results replace the previous suggestions entirely, and
                        // notifyDataSetChanged makes the adapter redraw from the shared list.
                        if (isAdded()) {
                            recipientList.clear();
                            recipientList.addAll(response);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("getRecipients(): ", error.toString());
                        // If fragment is attached to Activity
                        if (isAdded() && error.networkResponse != null) {
                            Utils.relogin(getActivity(), error);
                        }
                    }
                }));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change that leaves non-empty text sends a new lookup. Clearing the field sends none
        // and keeps the old suggestions.
        if (s.length() > 0) {
            getRecipients(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Method for hiding & showing progress bar
     *
     * @param value - visibility
     */
    private void showProgress(boolean value) {
        // Requires the options menu to exist already, since sendMessageItem is only set in
        // onCreateOptionsMenu.
        getActivity().setProgressBarIndeterminateVisibility(value);
        sendMessageItem.setVisible(!value);
    }
}
