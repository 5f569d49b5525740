/*
 * Shows a book's comments on three pages (all, my groups, personal) behind a TabHost kept in step
 * with a ViewPager. When the activity is created, it starts a network fetch and at the same time
 * reads the cached comments from the database. The database is read again when the network copy
 * has been saved, and whenever a BROADCAST_UPDATE_COMMENTS broadcast arrives. Every database
 * result refills one shared comment list that all three page fragments hold, and the adapter is
 * then notified. The hosting activity must be BookDetailsActivity, which supplies the API provider
 * and the progress spinner.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.collections.CommentCollection;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Comment;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.BookDetailsActivity;
import com.melnetix.android.studyspace.widgets.adapters.CommentsPagerAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class BookCommentsFragment extends Fragment implements
        ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

    /**
     * Action that makes this fragment reload its comments from the database.
     */
    public static final String BROADCAST_UPDATE_COMMENTS = "com.melnetix.android.studyspace.screens.fragments.UPDATE";
    public static final String COMMENTS_TYPE_KEY = "comments_type_key";

    private static final String TAB_TAG_ALL = "tab_all";
    private static final String TAB_TAG_MY_GROUPS = "tab_my_groups";
    private static final String TAB_TAG_MY_PERSONAL = "tab_my_personal";

    private int bookId;
    /**
     * Filled once, on the first non-null database result, in the same order as the tabs.
     */
    private List<CommentsPageFragment> fragments = new ArrayList<CommentsPageFragment>();
    private CommentsPagerAdapter pagerAdapter;
    private BroadcastReceiver receiver;
    private DatabaseHelper dbHelper;
    /**
     * The single list instance handed to every page fragment. It is created once and after that
     * only cleared and refilled, so the pages see each update.
     */
    private List<Comment> comments;

    private TabHost tabHost;
    private ViewPager pager;
    private TextView noComments;

    private StudySpaceApiProvider studySpaceApiProvider;

    /**
     * Use this factory method to create a new instance of
     * BookCommentsFragment
     *
     * @return A new instance of fragment BookCommentsFragment.
     */
    public static BookCommentsFragment newInstance(int bookId) {
        BookCommentsFragment fragment = new BookCommentsFragment();
        Bundle args = new Bundle();
        args.putInt("book_id_key", bookId);
        fragment.setArguments(args);
        return fragment;
    }

    public BookCommentsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelper = DatabaseHelper.getInstance(getActivity());
        // Casting here means the fragment only works inside BookDetailsActivity.
        studySpaceApiProvider = ((BookDetailsActivity)getActivity()).studySpaceApiProvider;

        if (getArguments() != null) {
            bookId = getArguments().getInt("book_id_key");
        }
        // Paired with unregisterReceiver in onDestroy, so the receiver lasts for the fragment's
        // whole lifetime, not just its view's.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_book_comments, container, false);
        noComments = (TextView)rootView.findViewById(R.id.tv_no_comments);
        tabHost = (TabHost) rootView.findViewById(R.id.comments_tab_host);
        pager = (ViewPager) rootView.findViewById(R.id.comments_viewpager);
        // A limit of 2 keeps all three pages alive whichever page is selected.
        pager.setOffscreenPageLimit(2);
        // The two listeners mirror each other: selecting a page sets the tab, and changing the tab
        // sets the page.
        tabHost.setOnTabChangedListener(this);
        pager.setOnPageChangeListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupTabHost();
        // The database read shows cached comments without waiting for the network. The network
        // response later triggers another database read.
        getCommentsFromInet(bookId);
        getCommentsFromDb();
    }

    private void setupTabHost() {
        tabHost.setup();
        // All
        View tabAll = LayoutInflater.from(getActivity())
                .inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView title1 = (TextView) tabAll.findViewById(android.R.id.title);
        title1.setText(getString(R.string.comments_all));
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TAG_ALL);
        tabSpec.setIndicator(tabAll);
        // The factory returns empty views: tabs serve only as headers, and the real content lives
        // in the pager.
        tabSpec.setContent(new TabFactory(getActivity()));
        tabHost.addTab(tabSpec);

        //My Groups
        View tabGrp = LayoutInflater.from(getActivity())
                .inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView title2 = (TextView) tabGrp.findViewById(android.R.id.title);
        title2.setText(getString(R.string.comments_my_groups));
        tabSpec = tabHost.newTabSpec(TAB_TAG_MY_GROUPS);
        tabSpec.setIndicator(tabGrp);
        tabSpec.setContent(new TabFactory(getActivity()));
        tabHost.addTab(tabSpec);

        //My personal
        View tabMy = LayoutInflater.from(getActivity())
                .inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView title3 = (TextView) tabMy.findViewById(android.R.id.title);
        title3.setText(getString(R.string.comments_my_personal));
        tabSpec = tabHost.newTabSpec(TAB_TAG_MY_PERSONAL);
        tabSpec.setIndicator(tabMy);
        tabSpec.setContent(new TabFactory(getActivity()));
        tabHost.addTab(tabSpec);
    }

    private void setProgressVisibility(boolean isVisible) {
        ((BookDetailsActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(isVisible);
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads only from the database; no network request is made here.
                getCommentsFromDb();
            }
        };

        IntentFilter filter = new IntentFilter(BROADCAST_UPDATE_COMMENTS);
        getActivity().registerReceiver(receiver, filter);
    }

    public void getCommentsFromDb() {

        dbHelper.getComments(bookId, new DataBaseInteractionInterface<CommentCollection>() {
            @Override
            public void onResponseFromDb(CommentCollection entity) {
                updateUI(entity);
            }
        });
    }

    private void updateUI(CommentCollection comments) {
        // A null collection hides the pager and shows the "no comments" text, while a non-null but
        // empty collection still shows the pager.
        if(comments != null) {
            pager.setVisibility(View.VISIBLE);
            noComments.setVisibility(View.GONE);
            if(this.comments == null) {
                this.comments = new ArrayList<Comment>();

                // Added in tab order, so tab index equals page index for the tab and pager sync.
                fragments.add(CommentsPageFragment.newInstance(Comment.VISIBILITY_ALL, this.comments));
                fragments.add(CommentsPageFragment.newInstance(Comment.VISIBILITY_GROUP, this.comments));
                fragments.add(CommentsPageFragment.newInstance(Comment.VISIBILITY_ME, this.comments));
            } else {
                this.comments.clear();
            }

            this.comments.addAll(comments.getComments());

            // The adapter is created once; later refreshes only notify it, because the pages share
            // the refilled list.
            if(pagerAdapter == null) {
                pagerAdapter = new CommentsPagerAdapter(getChildFragmentManager(), fragments);
                pager.setAdapter(pagerAdapter);
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
        } else {
            pager.setVisibility(View.GONE);
            noComments.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    private void getCommentsFromInet(final int bookId) {
        setProgressVisibility(true);
        StudyspaceApp.getRequestQueue().add(
                studySpaceApiProvider.getComments(bookId, new Response.Listener<CommentCollection>() {
                    @Override
                    public void onResponse(CommentCollection response) {
                        // The spinner is touched only while the fragment is attached, but the
                        // database update runs either way.
                        if (isAdded()) {
                            setProgressVisibility(false);
                        }
                        dbHelper.updateComments(response, bookId,
                                new DataBaseInteractionInterface<Boolean>() {
                                    @Override
                                    public void onResponseFromDb(Boolean entity) {
                                        // Reloads only when the save succeeded and the fragment is
                                        // still attached.
                                        if(entity && isAdded()) {
                                            getCommentsFromDb();
                                        }
                                    }
                                });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(isAdded() && getActivity()!=null) {
                            setProgressVisibility(false);
                            Toast.makeText(getActivity(),
                                    getString(R.string.get_comments_error), Toast.LENGTH_LONG)
                                    .show();
                            // Relogin is attempted only when the server actually sent a response.
                            if (error.networkResponse != null) {
                                Utils.relogin(getActivity(), error);
                            }
                        }
                    }
                }));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onTabChanged(String tabId) {
        pager.setCurrentItem(tabHost.getCurrentTab());
    }

    /**
     * Supplies the content that TabHost requires for each tab.
     */
    private class TabFactory implements TabHost.TabContentFactory {
        private Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // A blank placeholder, since the pager shows the actual comments.
            return new View(mContext);
        }
    }
}
