/*
 * Builds the mailbox menu: three rows whose clicks start MessagesActivity with the chosen mailbox
 * number, plus a badge with the inbox count. The count arrives in the arguments at creation and
 * can be changed later through setInboxCount, which also writes it back into the arguments, so a
 * recreated fragment shows the latest value rather than the first one.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.screens.activities.MessagesActivity;

/**
 * The drawer's Messages screen: one row per mailbox, each opening MessagesActivity with its
 * "messages_type" (0 inbox, 1 sent, 2 trash). The inbox row shows the count MainActivity passes in.
 */
public class MessagesFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_MESSAGES_COUNT = "messages_count";

    /**
     * Null until onCreateView, which is why setInboxCount checks it before touching the badge.
     */
    private TextView inboxCount;
    private int messagesCount;

    public static MessagesFragment newInstance(int messagesCount) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGES_COUNT, messagesCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are null only when the fragment was created without newInstance; the count
        // then stays 0 and the badge hidden.
        if (getArguments() != null) {
            messagesCount = getArguments().getInt(ARG_MESSAGES_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_messages, container, false);
        mView.findViewById(R.id.messages_inbox).setOnClickListener(this);
        mView.findViewById(R.id.messages_sent).setOnClickListener(this);
        mView.findViewById(R.id.messages_trash).setOnClickListener(this);
        inboxCount = (TextView) mView.findViewById(R.id.messages_inbox_count);
        setInboxCount(messagesCount);
        return mView;
    }

    /**
     * Before the view exists the count is only kept, and onCreateView shows it.
     */
    public void setInboxCount(int count) {
        messagesCount = count;
        if (getArguments() != null) {
            // Writing into the arguments bundle keeps the newest count across recreation, since
            // onCreate reads it back from there.
            getArguments().putInt(ARG_MESSAGES_COUNT, count);
        }
        if (inboxCount != null) {
            inboxCount.setText(String.valueOf(count));
            // A count of 3 shows "3"; zero or a negative count hides the badge entirely.
            inboxCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click that is neither sent nor trash, including the inbox row, opens mailbox 0.
        int type = 0;
        switch (v.getId()) {
            case R.id.messages_sent:
                type = 1;
                break;
            case R.id.messages_trash:
                type = 2;
                break;
        }
        Intent intent = new Intent(getActivity(), MessagesActivity.class);
        intent.putExtra("messages_type", type);
        startActivity(intent);
    }
}
