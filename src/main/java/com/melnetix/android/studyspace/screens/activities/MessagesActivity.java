/*
 * Shows one mailbox (inbox, sent or trash, chosen by the "messages_type" extra 0, 1 or 2) as a
 * list fragment inside the activity. It also routes links opened from mail to group or
 * organization details, or to an invitation accept call. The fragment first shows the local
 * database copy, then pages through the server list 30 at a time, writing each page to the
 * database and reloading from it when the last page lands. Messages deleted or read while offline
 * are replayed on each resume. The static title and mail-type fields are written by the fragment's
 * onCreate and read by the activity's action bar and by the fragment's network and menu code, so
 * they follow the most recently created list.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Message;
import com.melnetix.android.studyspace.objects.MessagesCollection;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.MessageDetailsFragment;
import com.melnetix.android.studyspace.widgets.adapters.MessagesListAdapter;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

/**
 * Messages activity
 */
public class MessagesActivity extends BaseActivity implements StudySpaceApiConstants {

    /**
     * Public so the fragment can reach it by casting its host activity; set in onCreate before the
     * fragment is added, so the fragment's requests find it ready.
     */
    public StudySpaceApiProvider studySpaceApiProvider;
    /**
     * Set in onDestroy so late Volley callbacks for the invitation request show no toast or dialog
     * on an activity that is gone.
     */
    private boolean isDestroyed;

    /**
     * Static and written by MailListFragment.onCreate; restoreActionBar reads it, so the bar shows
     * the title of the last list created.
     */
    private static CharSequence mTitle;

    /**
     * Endpoint name of the mailbox on screen, shared with the fragment: sent to the server by
     * getMessages and compared against in setCorrectMenu and in the trash callbacks. Starts as the
     * inbox.
     */
    protected static String currentMailType = "inbox.json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        studySpaceApiProvider = StudySpaceApiProvider.getInstance();

        // Without a "messages_type" extra the inbox (0) is shown.
        int type = 0;

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            type = intent.getExtras().getInt("messages_type");
        }

        // On recreation the fragment manager restores the existing list fragment, so adding one
        // only on a fresh start avoids a second list on top of it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.messages_container, MailListFragment.newInstance(type))
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so the menu is shown; its items come from the fragment's
        // onCreateOptionsMenu.
        restoreActionBar();
        return true;
    }

    /**
     * Restoring actionbar
     */
    private void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Links are matched by substring in this order, so a URI containing "groups" opens group
        // details even if it also contains "/invitation/" or "organizations".
        if (intent.getData() != null) {
            String intentString = intent.getData().toString();
            if (intentString.contains("groups")) {
                Intent detailsIntent = new Intent(this, UserGroupDetailsActivity.class);
                Bundle bundle = new Bundle();
                // Type 1 asks UserGroupDetailsActivity for a group; the organization branch below
                // passes 0 with "org_id" instead of "group_id".
                bundle.putInt("type", 1);
                // The greedy regex strips everything up to the last "groups/", and the second
                // everything from the first non-digit, e.g. ".../groups/42/?ref=mail" gives 42.
                bundle.putInt("group_id", Integer.valueOf(intentString.replaceAll("..*groups/", "").replaceAll("\\D.*", "")));
                bundle.putBoolean("from_invite_msg", true);
                detailsIntent.putExtras(bundle);
                startActivity(detailsIntent);

            } else if (intentString.contains("/invitation/")) {
                // The extracted value is sent to the server unchanged; nothing is stored locally.
                String ticket = cutTicket(intentString);

                acceptInvitation(ticket);

            } else if (intentString.contains("organizations")) {
                //organization
                Intent detailsIntent = new Intent(this, UserGroupDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 0);
                // Same stripping as for groups: ".../organizations/7/" gives 7.
                bundle.putInt("org_id", Integer.valueOf(intentString.replaceAll("..*organizations/", "").replaceAll("\\D.*", "")));
                detailsIntent.putExtras(bundle);
                startActivity(detailsIntent);
            }
        }
    }

    /**
     * Cutting the ticket value from uri string
     *
     * @param text - uri to cut
     * @return ticket
     */
    private String cutTicket(String text) {
        // Takes the text after the first "invitation/" up to any further occurrence, e.g.
        // ".../invitation/abc" gives "abc".
        return text.split("invitation/")[1];
    }

    /**
     * Accepting invitation if there was invitation url in intent
     */
    private void acceptInvitation(String ticket) {
        RequestQueue requestQueue = StudyspaceApp.getRequestQueue();

        // Goes through the app-wide Volley queue; success only shows a toast.
        requestQueue.add(studySpaceApiProvider.acceptInvitation(ticket,
                new Response.Listener<boolean[]>() {
                    @Override
                    public void onResponse(boolean[] value) {
                        if (!isDestroyed) {
                            Toast.makeText(MessagesActivity.this, getString(R.string.accepted_invitation), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isDestroyed) {
                            // The UNAUTHORIZED status sends the user through Utils.relogin; any
                            // other failure, including one with no network response, shows a
                            // generic error dialog.
                            if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                Utils.relogin(MessagesActivity.this, error);
                            } else {
                                new Utils().showErrorDialog(MessagesActivity.this, getString(R.string.error_unknown));
                            }
                        }
                    }
                }
        ));
    }

    /**
     * Messages list fragment
     */
    public static class MailListFragment extends Fragment {

        private ListView mailListView;
        private View mProgress;
        private Utils mUtils;
        private View emptyView;
        /**
         * Set by getMessages when a page write reports added rows; only ever set to true, so once
         * set, a later short page still triggers a reload.
         */
        private boolean isRowsAdded;
        /**
         * Held from onCreateOptionsMenu so setCorrectMenu and the trash callback can toggle it;
         * null until the menu is built, which setEmptyTrashVisible checks.
         */
        private MenuItem emptyTrashButton;
        /**
         * True until the first database read says otherwise; decides whether loads show the
         * spinner and whether the empty view appears when loading ends.
         */
        private boolean isEmptyList = true;
        /**
         * Page counter for the chained fetch in getMessages: the page after the one just
         * received. It is reset to 1 once a short page arrives.
         */
        private int currentPage = 1;
        /**
         * Cleared in onCreateView and set in onDestroyView, so it tracks whether the list views
         * exist; the view can be destroyed while this instance waits on the back stack.
         */
        private boolean isDestroyed;

        /**
         * 0 inbox, 1 sent, 2 trash; selects the database query, the title, currentMailType and
         * whether composing is offered.
         */
        private int messagesType;

        private DatabaseHelper dbHelper;

        private MessagesListAdapter mAdapter;

        /**
         * Returns a new instance of this fragment
         *
         * @param type - mails type
         * @return - new instance
         */
        public static MailListFragment newInstance(int type) {
            MailListFragment fragment = new MailListFragment();
            Bundle args = new Bundle();
            args.putInt("messages_type", type);
            fragment.setArguments(args);
            // Without this the framework never calls this fragment's onCreateOptionsMenu or
            // onOptionsItemSelected.
            fragment.setHasOptionsMenu(true);
            return fragment;
        }

        /**
         * The framework recreates fragments through an empty public constructor; the mailbox type
         * travels in the arguments instead.
         */
        public MailListFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (getArguments() != null) {
                messagesType = getArguments().getInt("messages_type");

                // An unknown type leaves the title and mail type as the previous list set them.
                switch (messagesType) {
                    case 0:
                        mTitle = getResources().getString(R.string.messages_title_inbox);
                        currentMailType = "inbox.json";
                        break;
                    case 1:
                        mTitle = getResources().getString(R.string.messages_title_sent);
                        currentMailType = "sent.json";
                        break;
                    case 2:
                        mTitle = getResources().getString(R.string.messages_title_trash);
                        currentMailType = "trash.json";
                        break;
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View mView = inflater.inflate(R.layout.fragment_mail_list, container, false);
            // Reset because a fragment coming back from the back stack gets a new view on the same
            // instance.
            isDestroyed = false;

            mailListView = (ListView) mView.findViewById(R.id.messages_list);

            mailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectItem(position);
                }
            });

            emptyView = mView.findViewById(R.id.messages_empty_view);

            mProgress = mView.findViewById(R.id.messages_progress);

            return mView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // onActivityCreated runs before onResume, so dbHelper and mUtils are ready for the
            // loads started there.
            dbHelper = DatabaseHelper.getInstance(getActivity());

            mUtils = new Utils();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Offline changes are replayed, cached rows are shown, then page 1 is requested; all
            // three are asynchronous and may finish in any order.
            syncMessages();
            loadData();

            getMessages(1, currentMailType);
        }

        @Override
        public void onDestroyView() {
            isDestroyed = true;
            super.onDestroyView();
        }

        /**
         * Loading data to list
         */
        private void loadData() {
            // The spinner covers only an empty list; a list that already shows rows stays visible
            // while it refreshes.
            if (isEmptyList) {
                setProgress(true);
            }

            dbHelper.getMessages(messagesType, new DataBaseInteractionInterface<MessagesCollection>() {
                @Override
                public void onResponseFromDb(MessagesCollection entity) {
                    // A list that has left its screen meanwhile loads again when it resumes.
                    if (isAdded()) {
                        isEmptyList = entity.getMessages().isEmpty();

                        setMessagesList(entity);
                    }
                }
            });
        }

        /**
         * Selecting item from list
         *
         * @param position - selected item position
         */
        private void selectItem(int position) {
            // Replaces the list with the tapped message's details and records the change on the
            // back stack, so back returns here and onResume reloads the list.
            if (mailListView != null) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.messages_container,
                        MessageDetailsFragment.newInstance(
                                (Message) mailListView.getAdapter().getItem(position),
                                messagesType
                        )
                ).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
            }
        }

        /**
         * Putting items to list
         *
         * @param list - collection of messages
         */
        private void setMessagesList(MessagesCollection list) {
            // The adapter is reused while still attached; after the view is recreated the new
            // ListView has no adapter, so a fresh one is built.
            if (mAdapter != null && mailListView.getAdapter() != null) {
                mAdapter.updateCollection(list);
            } else {
                mAdapter = new MessagesListAdapter(getActivity(), list);
                mailListView.setAdapter(mAdapter);
            }
            // Runs after the adapter update so the trash button reflects the new row count.
            setCorrectMenu();
            setProgress(false);
        }

        /**
         * Setting progress as visible or invisible
         *
         * @param value - on / off
         */
        private void setProgress(boolean value) {
            // Progress and list exclude each other; the empty view appears only when progress is
            // off and the last database read was empty, e.g. setProgress(false) with isEmptyList
            // true shows both the empty view and the empty list.
            mProgress.setVisibility(value ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(value ? View.GONE : isEmptyList ? View.VISIBLE : View.GONE);
            mailListView.setVisibility(!value ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.messages, menu);

            MenuItem newMessage = menu.findItem(R.id.message_new);

            emptyTrashButton = menu.findItem(R.id.message_empty_trash);

            setCorrectMenu();

            // Composing is hidden in the trash (type 2).
            newMessage.setVisible(!(messagesType == 2));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean value = true;
            int id = item.getItemId();

            switch (id) {
                case android.R.id.home:
                    // Up behaves like back: it pops a details fragment if one is shown, otherwise
                    // leaves the activity.
                    getActivity().onBackPressed();
                    break;
                case R.id.message_new:
                    if (mUtils.isOnline(getActivity())) {
                        startActivity(new Intent(getActivity(), NewMessageActivity.class));
                    } else {
                        mUtils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
                    }
                    break;
                case R.id.message_refresh:
                    if (mUtils.isOnline(getActivity())) {
                        // A manual refresh restarts paging from page 1.
                        getMessages(1, currentMailType);
                    } else {
                        mUtils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
                    }
                    break;
                case R.id.message_empty_trash:
                    emptyTrash();
                    break;
                default:
                    value = super.onOptionsItemSelected(item);
            }

            return value;
        }

        /**
         * Empty trash
         */
        private void emptyTrash() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.confirm_title))
                    .setMessage(getString(R.string.empty_trash_message))
                    .setPositiveButton(getString(R.string.confirm_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Connectivity is checked when the user confirms, not when the
                                    // dialog opened.
                                    if (mUtils.isOnline(getActivity())) {
                                        emptyTrashOnline();
                                    } else {
                                        mUtils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
                                    }
                                }
                            }
                    )
                    .setNegativeButton(getString(R.string.btn_cancel),
                            null
                    )
                    .create().show();
        }

        /**
         * Empty trash on server
         */
        private void emptyTrashOnline() {
            // The spinner shows whatever the list state; the reload or the failure paths clear it.
            setProgress(true);

            RequestQueue requestQueue = StudyspaceApp.getRequestQueue();

            requestQueue.add(((MessagesActivity) getActivity()).studySpaceApiProvider.emptyMessagesTrash(
                    new Response.Listener<boolean[]>() {
                        @Override
                        public void onResponse(boolean[] result) {
                            // Local trash rows are cleared only after the server reports success
                            // in the first element; a failure ends the spinner with an error.
                            if (result[0]) {
                                dbHelper.emptyTrashMessages(new DataBaseInteractionInterface<Boolean>() {
                                    @Override
                                    public void onResponseFromDb(Boolean entity) {
                                        if (getActivity() != null) {
                                            // View changes coming from the database callback are
                                            // posted to the main thread through runOnUiThread.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isDestroyed) {
                                                        // Only the trash list is reloaded; the other
                                                        // mailboxes lose no rows when the trash is emptied.
                                                        if (currentMailType.equals("trash.json")) {
                                                            loadData();
                                                        }

                                                        // The trash is now empty, so the button is hidden.
                                                        setEmptyTrashVisible(false);
                                                    } else {
                                                        setProgress(false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else if (!isDestroyed) {
                                setProgress(false);
                                mUtils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isDestroyed) {
                                setProgress(false);
                                if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                    Utils.relogin(getActivity(), error);
                                } else {
                                    mUtils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                                }
                            }
                        }
                    }
            ));
        }

        /**
         * Setting empty trash menu item as visible or invisible
         *
         * @param value - on / off
         */
        private void setEmptyTrashVisible(boolean value) {
            if (emptyTrashButton != null) {
                emptyTrashButton.setVisible(value);
            }
        }

        /**
         * Gets messages
         */
        private void getMessages(final int page, final String mailType) {
            if (mUtils.isOnline(getActivity())) {

                // The spinner shows only when no rows are on screen yet.
                setProgress(isEmptyList);

                RequestQueue requestQueue = StudyspaceApp.getRequestQueue();

                // The mail type is captured as mailType, so a chain of page requests keeps
                // fetching one mailbox even if another list rewrites the shared currentMailType;
                // page goes as the last argument.
                requestQueue.add(((MessagesActivity) getActivity()).studySpaceApiProvider.getMessages(mailType,
                        new Response.Listener<MessagesCollection>() {
                            @Override
                            public void onResponse(MessagesCollection response) {

                                final int messagesCount = response.getMessages().size();

                                dbHelper.updateMessages(response, new DataBaseInteractionInterface<Boolean>() {
                                    @Override
                                    public void onResponseFromDb(Boolean entity) {
                                        if (entity) {
                                            isRowsAdded = true;
                                        }
                                        if (isAdded()) {
                                            // A full page is 30 messages; only the write of a
                                            // shorter page reloads, and only if some write added
                                            // rows and this mailbox is still the one shown. E.g.
                                            // 65 inbox messages: pages 1 and 2 return 30 each and
                                            // chain on, page 3 returns 5 and its write triggers
                                            // the single reload.
                                            if (messagesCount < 30) {
                                                if (isRowsAdded && mailType.equals(currentMailType)) {
                                                    loadData();
                                                } else {
                                                    setProgress(false);
                                                }
                                            }
                                        }
                                    }
                                });

                                // a full page means there may be more messages to fetch
                                if (isAdded()) {
                                    // The next page is requested right away, without waiting for
                                    // this page's database write. It follows this response's own
                                    // page, so a fetch started again from page 1 reads every page.
                                    if (messagesCount == 30) {
                                        currentPage = page + 1;
                                        getMessages(currentPage, mailType);
                                    } else {
                                        currentPage = 1;
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failure on any page ends the chain; pages already written stay
                                // in the database.
                                if (isAdded()) {
                                    setProgress(false);
                                    if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                        Utils.relogin(getActivity(), error);
                                    } else {
                                        mUtils.showErrorDialog(getActivity(), getString(R.string.error_unknown));
                                        // Refreshes the trash button from the rows already shown.
                                        setCorrectMenu();
                                    }
                                }
                            }
                        }, page
                ));
            }
        }

        /**
         * Setting correct choice of visible items
         */
        private void setCorrectMenu() {
            // Only the trash list toggles the empty-trash item, showing it while its adapter holds
            // any message.
            if (currentMailType.equals("trash.json") && mAdapter != null) {
                setEmptyTrashVisible((mAdapter.getMessages().getMessages().size() > 0));
            }
        }

        /**
         * Replays offline changes: each message deleted offline is deleted on the server, and each
         * message read offline is fetched by id. Nothing runs without a connection, nor once the
         * list has left its screen; the next resume replays them.
         */
        private void syncMessages() {
            if (mUtils.isOnline(getActivity())) {
                // The two database reads are independent and asynchronous; each id found becomes
                // its own server request.
                dbHelper.getTrashToSync(new DataBaseInteractionInterface<List<Integer>>() {
                    @Override
                    public void onResponseFromDb(List<Integer> list) {
                        if (list.size() > 0 && isAdded()) {
                            for (Integer messageId : list) {
                                deleteMessageById(messageId);
                            }
                        }
                    }
                });
                dbHelper.getUnsyncReadMessages(new DataBaseInteractionInterface<List<Integer>>() {
                    @Override
                    public void onResponseFromDb(List<Integer> entity) {
                        if (entity.size() > 0 && isAdded()) {
                            for (Integer messageId : entity) {
                                getMessage(messageId);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Fetches one message that was read offline; a successful response clears its offline-read
         * flag so the next sync skips it. An error carrying an HTTP response sends the user to
         * relogin whatever its status; errors without one are left for the next resume.
         */
        private void getMessage(final int id) {
            if (mUtils.isOnline(getActivity())) {
                RequestQueue requestQueue = StudyspaceApp.getRequestQueue();

                requestQueue.add(((MessagesActivity) getActivity()).studySpaceApiProvider.getMessageById(id,
                        new Response.Listener<Message>() {
                            @Override
                            public void onResponse(Message response) {
                                dbHelper.clearOfflineReadStatus(id);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (isAdded() && error.networkResponse != null) {
                                    Utils.relogin(getActivity(), error);
                                }
                            }
                        }
                ));
            }
        }

        /**
         * Deletes on the server one message removed offline; when the first element of the reply
         * is true the local row is marked deleted. Errors are handled as in getMessage, and no
         * connectivity check is made here because syncMessages already made one.
         */
        private void deleteMessageById(final int id) {
            RequestQueue requestQueue = StudyspaceApp.getRequestQueue();

            requestQueue.add(((MessagesActivity) getActivity()).studySpaceApiProvider.deleteMessage(id,
                    new Response.Listener<boolean[]>() {
                        @Override
                        public void onResponse(boolean[] response) {
                            if (response[0]) {
                                dbHelper.setMessageAsDeleted(id, true);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (isAdded() && error.networkResponse != null) {
                                Utils.relogin(getActivity(), error);
                            }
                        }
                    }
            ));
        }
    }
}
