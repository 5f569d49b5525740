/*
 * Shows the user's organizations and groups on two swipeable pages kept in step with a two-tab
 * TabHost, where page and tab 0 are organizations and 1 are groups. On every resume it starts a
 * network fetch for each list when online and also reads the local database. A network success
 * writes the data to the database and then reads it back, so the on-screen lists are only ever
 * filled from database results. Two loading flags, set when a request is queued and cleared when
 * it ends, decide together with list emptiness whether each page shows a progress bar or a search
 * button. Row clicks from the page fragments open a details screen with the item's fields in a
 * bundle, and the host must be MainActivity, whose database helper, fragment manager and action
 * bar are used.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Group;
import com.melnetix.android.studyspace.objects.GroupsCollection;
import com.melnetix.android.studyspace.objects.OrganizationsCollection;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.NewGroupActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.widgets.adapters.GroupsAdapter;
import com.melnetix.android.studyspace.widgets.adapters.GroupsPagerAdapter;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class UserGroupsFragment extends Fragment implements
        ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener, GroupsListFragment.IOnListItemClick {

    /**
     * These two values serve as the tab index, the pager position and the index into fragmentList
     * all at once, so the tab order and the fragment order must both stay organizations first,
     * groups second.
     */
    public final static int TYPE_ORGANIZATION = 0;
    public final static int TYPE_GROUP = 1;
    /**
     * Action the refresh receiver listens for; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    public static final String BROADCAST_REFRESH = "com.melnetix.android.studyspace.REFRESH";
    public static final String INDEPENDENT_GROUP_KEY = "independent_group_key";
    private static final String TAB_TAG_ORG = "tab_organizations";
    /**
     * Tab tags are also handed to NewGroupActivity as the TYPE extra, so that screen receives one
     * of these strings.
     */
    public static final String TAB_TAG_GRP = "tab_groups";
    /**
     * Extra key reused with different value kinds: a string tab tag for NewGroupActivity, an int
     * type for the details screen, and an int read from refresh broadcasts.
     */
    public static final String TYPE = "type";

    private TabHost tabHost;
    private ViewPager mViewPager;
    private GroupsPagerAdapter mPagerAdapter;
    private StudySpaceApiProvider studySpaceApiProvider;
    /**
     * True from the moment a groups request is queued until its response or error arrives; the
     * next flag does the same for organizations.
     */
    private boolean isGroupsLoadingFromInternet;
    private boolean isOrganizationsLoadingFromInternet;
    private GroupsAdapter groupsAdapter;
    private GroupsAdapter orgsAdapter;
    /**
     * These list instances are handed to the adapters in onActivityCreated and are never
     * reassigned; updates clear and refill them and then notify the adapter.
     */
    private List<Group> orgList = new ArrayList<Group>();
    private List<Group> groupList = new ArrayList<Group>();
    private List<Group> unApprovedGroupsList = new ArrayList<Group>();
    private BroadcastReceiver refreshReceiver;
    private DatabaseHelper dbHelper;
    private Utils utils;
    /**
     * Index 0 holds the organizations page and index 1 the groups page, matching TYPE_ORGANIZATION
     * and TYPE_GROUP.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    public static UserGroupsFragment newInstance() {
        UserGroupsFragment fragment = new UserGroupsFragment();
        // Without this the options menu callbacks below would not be invoked for this fragment.
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    public UserGroupsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new Utils();
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        dbHelper = ((MainActivity) getActivity()).getDbHelper();
        // Registering in onCreate pairs with unregistering in onDestroy, so the receiver lives
        // exactly as long as the fragment instance.
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_groups, container, false);

        tabHost = (TabHost) rootView.findViewById(R.id.groups_tab_host);
        mViewPager = (ViewPager) rootView.findViewById(R.id.groups_viewpager);
        // A TabHost found by id rather than through a TabActivity must be set up before tabs can
        // be added in onActivityCreated.
        tabHost.setup();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each tab indicator is a custom inflated layout whose title text is upper-cased before
        // use.
        View tabViewOrganizations = LayoutInflater.from(getActivity())
                .inflate(R.layout.tab_indicator_holo,
                        tabHost.getTabWidget(), false);
        TextView tvTitle = (TextView) tabViewOrganizations.findViewById(android.R.id.title);
        tvTitle.setText(getString(R.string.tab_organizations).toUpperCase());
        TabHost.TabSpec spec = tabHost.newTabSpec(TAB_TAG_ORG);
        spec.setIndicator(tabViewOrganizations);
        // The factory only produces empty placeholder views; the visible content of each tab is
        // the matching ViewPager page.
        spec.setContent(new TabFactory(getActivity()));
        tabHost.addTab(spec);

        View tabViewGroups = LayoutInflater.from(getActivity())
                .inflate(R.layout.tab_indicator_holo,
                        tabHost.getTabWidget(), false);
        tvTitle = (TextView) tabViewGroups.findViewById(android.R.id.title);
        tvTitle.setText(getString(R.string.tab_groups).toUpperCase());
        spec = tabHost.newTabSpec(TAB_TAG_GRP);
        spec.setIndicator(tabViewGroups);
        spec.setContent(new TabFactory(getActivity()));
        tabHost.addTab(spec);

        // Because the listener is already set, switching to the groups tab here runs onTabChanged
        // and sets the action bar title; the pager is positioned again below once it has its
        // adapter.
        tabHost.setOnTabChangedListener(this);
        tabHost.setCurrentTab(TYPE_GROUP);

        // The groups adapter gets both approved and unapproved lists, while the organizations
        // adapter gets null for the second list.
        groupsAdapter = new GroupsAdapter(getActivity(), groupList, unApprovedGroupsList, TYPE_GROUP, false);
        orgsAdapter = new GroupsAdapter(getActivity(), orgList, null, TYPE_ORGANIZATION, false);

        // Added in TYPE order so that fragmentList.get(type) and pager position type point at the
        // same page.
        fragmentList.add(GroupsListFragment.newInstance(this, orgsAdapter, TYPE_ORGANIZATION));
        fragmentList.add(GroupsListFragment.newInstance(this, groupsAdapter, TYPE_GROUP));

        mPagerAdapter = new GroupsPagerAdapter(getChildFragmentManager(), fragmentList);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(TYPE_GROUP);
        // The page listener is attached after the initial setCurrentItem, so that positioning does
        // not call onPageSelected.
        mViewPager.setOnPageChangeListener(this);
    }

    private void registerBroadcastReceiver() {
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getIntExtra(TYPE, Integer.MIN_VALUE);
            }
        };

        IntentFilter intentFilter = new IntentFilter(BROADCAST_REFRESH);

        // Registered on the host activity, which is why onDestroy unregisters through getActivity
        // as well.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lists reload on every resume, so returning from the new-group or details screens
        // refreshes them.
        getGroupsList();
        getOrganizationsList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    private void getOrganizationsList() {
        // The internet call runs first because it sets the loading flag synchronously; an empty
        // database result then shows the progress bar instead of the search button while the
        // request is pending.
        getOrganizationsFromInternet();
        getOrganizationsFromDb();
    }

    private void getOrganizationsFromDb() {
        // The database result goes straight to updateOrganizationsUI, which replaces the list
        // contents and refreshes the empty-state views.
        dbHelper.getOrganizations(new DataBaseInteractionInterface<OrganizationsCollection>() {
            @Override
            public void onResponseFromDb(OrganizationsCollection entity) {
                updateOrganizationsUI(entity);
            }
        });
    }

    private void getOrganizationsFromInternet() {
        // request organizations data from the internet only if network is available
        if (utils.isOnline(getActivity())) {
            // Set before queueing so setEmptyListContent sees a load in progress until a callback
            // clears it.
            isOrganizationsLoadingFromInternet = true;
            StudyspaceApp.getRequestQueue().add(
                    studySpaceApiProvider.getOrganizationsList(new Response.Listener<OrganizationsCollection>() {
                        @Override
                        public void onResponse(final OrganizationsCollection response) {
                            // Cleared as soon as the server answers, before the database write
                            // finishes.
                            isOrganizationsLoadingFromInternet = false;
                            // The response is stored first and, once the database reports
                            // completion, read back from the database, so the UI shows stored
                            // data; the isAdded check skips the re-read after the fragment has
                            // been detached.
                            dbHelper.updateOrganizations(response, new DataBaseInteractionInterface<Boolean>() {
                                @Override
                                public void onResponseFromDb(Boolean entity) {
                                    if (isAdded()) {
                                        getOrganizationsFromDb();
                                    }
                                }
                            });

                            // Runs right away so the progress bar hides now that loading is over,
                            // even though the list may still hold the older data until the re-read
                            // finishes.
                            if (isAdded()) {
                                setEmptyListContent(TYPE_ORGANIZATION);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On error the flag and the page are updated only while the fragment
                            // is still attached.
                            if (isAdded()) {
                                isOrganizationsLoadingFromInternet = false;
                                setEmptyListContent(TYPE_ORGANIZATION);
                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse != null) {
                                    // Relogin is attempted only when the server actually replied;
                                    // a failure with no network response skips it and the logging
                                    // below.
                                    Utils.relogin(getActivity(), error);
                                    try {
                                        // The error body is decoded with the charset taken from
                                        // the response headers and written to the debug log.
                                        String json =
                                                new String(networkResponse.data, HttpHeaderParser
                                                        .parseCharset(networkResponse.headers));
                                        Log.d(UserGroupsFragment.class.getSimpleName(), json);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }));
        }
    }

    private void updateOrganizationsUI(OrganizationsCollection response) {
        // Contents are replaced in place rather than merged, so an empty collection empties the
        // page.
        orgList.clear();
        orgList.addAll(response.getOrganizationsList());
        orgsAdapter.notifyDataSetChanged();
        setEmptyListContent(TYPE_ORGANIZATION);
    }

    /**
     * Positions other than TYPE_ORGANIZATION are all handled as the groups page. Cases: empty and
     * loading shows the progress bar and leaves the search button as it was; empty and not loading
     * hides the bar and shows the search button; non-empty hides both. For example, an offline
     * start with an empty database never sets the flag, so the search button appears.
     */
    private void setEmptyListContent(int position) {
        // Relies on the pager adapter returning the page at this position, which fragmentList
        // order makes the page for this type.
        GroupsListFragment fragment = (GroupsListFragment) mPagerAdapter.getItem(position);
        if (position == TYPE_ORGANIZATION) {
            if (orgList.isEmpty()) {
                fragment.setProgressBarVisibility(isOrganizationsLoadingFromInternet);
                /*
                 * hiding the button during sync
                 * */
                if (!isOrganizationsLoadingFromInternet) {
                    fragment.setSearchBtnVisibility(true);
                }
            } else {
                fragment.setProgressBarVisibility(false);
                fragment.setSearchBtnVisibility(false);
            }
        } else {
            // The groups page counts as empty only when both approved and unapproved lists are
            // empty.
            if (groupList.isEmpty() && unApprovedGroupsList.isEmpty()) {
                fragment.setProgressBarVisibility(isGroupsLoadingFromInternet);
                /*
                 * hiding the button during sync
                 * */
                if (!isGroupsLoadingFromInternet) {
                    fragment.setSearchBtnVisibility(true);
                }
            } else {
                fragment.setProgressBarVisibility(false);
                fragment.setSearchBtnVisibility(false);
            }
        }
    }

    private void getGroupsList() {
        // Same order as for organizations: the flag is set before the database read can update the
        // page.
        getGroupsFromInternet();
        getGroupsFromDb();
    }

    private void getGroupsFromInternet() {
        // request groups data from the internet only if network is available
        if (utils.isOnline(getActivity())) {
            isGroupsLoadingFromInternet = true;
            StudyspaceApp.getRequestQueue().add(
                    studySpaceApiProvider.getGroupsList(new Response.Listener<GroupsCollection>() {
                        @Override
                        public void onResponse(final GroupsCollection response) {
                            isGroupsLoadingFromInternet = false;
                            dbHelper.updateGroups(response, new DataBaseInteractionInterface<Boolean>() {
                                @Override
                                public void onResponseFromDb(Boolean entity) {
                                    if (isAdded()) {
                                        getGroupsFromDb();
                                    }
                                }
                            });
                            if (isAdded() && getActivity() != null) {
                                setEmptyListContent(TYPE_GROUP);
                                // After a successful groups load, the navigation drawer, when it
                                // is the fragment at that container, is asked to refresh its new
                                // user count; instanceof also covers the case where no fragment is
                                // found.
                                if (((MainActivity) getActivity()).fragmentManager.findFragmentById(
                                        R.id.navigation_drawer) instanceof NavigationDrawerFragment) {
                                    NavigationDrawerFragment mNavigationDrawerFragment =
                                            (NavigationDrawerFragment) ((MainActivity) getActivity()).fragmentManager
                                                    .findFragmentById(R.id.navigation_drawer);
                                    mNavigationDrawerFragment.getNewUserCount();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Unlike the organizations error path, the flag is cleared before the
                            // attachment check, so it resets even if the fragment is detached.
                            isGroupsLoadingFromInternet = false;
                            if (isAdded() && getActivity() != null) {
                                setEmptyListContent(TYPE_GROUP);
                                Toast.makeText(
                                        getActivity(),
                                        R.string.error_unknown,
                                        Toast.LENGTH_SHORT).show();
                                // As with organizations, relogin is attempted only when the server
                                // returned a response.
                                if (error.networkResponse != null) {
                                    Utils.relogin(getActivity(), error);
                                }
                            }
                        }
                    }));
        }
    }


    private void getGroupsFromDb() {
        dbHelper.getGroups(new DataBaseInteractionInterface<GroupsCollection>() {
            @Override
            public void onResponseFromDb(GroupsCollection entity) {
                updateGroupsUI(entity);
            }
        });
    }

    private void updateGroupsUI(GroupsCollection response) {
        groupList.clear();
        groupList.addAll(response.getGroups());

        // Both lists are refilled before a single notify, so the adapter never sees one list
        // updated without the other.
        unApprovedGroupsList.clear();
        unApprovedGroupsList.addAll(response.getUnApprovedGroups());
        groupsAdapter.notifyDataSetChanged();
        setEmptyListContent(TYPE_GROUP);
    }

    /**
     * Any position other than the two types leaves the title null.
     */
    private void updateActivityTitle(int position) {
        String title = null;
        switch (position) {
            case TYPE_ORGANIZATION:
                title = getString(R.string.my_organizations);
                break;

            case TYPE_GROUP:
                title = getString(R.string.comment_my_groups);
                break;

            default:
                break;
        }

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.groups_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the new-group item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.new_group) {
            startNewGroupActivity();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;

    }

    private void startNewGroupActivity() {
        // Creating a group needs a connection; offline, an error dialog is shown instead of
        // opening the screen.
        if (utils.isOnline(getActivity())) {
            Intent newGroupIntent = new Intent(getActivity(), NewGroupActivity.class);
            // Passes the current tab's tag string, so NewGroupActivity receives the organizations
            // or groups tag under TYPE.
            newGroupIntent.putExtra(TYPE, tabHost.getCurrentTabTag());
            startActivity(newGroupIntent);
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Changing the tab fires onTabChanged, which sets the pager to the page it is already on,
        // keeping tab and pager in step in both directions.
        tabHost.setCurrentTab(position);
        updateActivityTitle(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onOrganizationClick(int position) {
        // The click position indexes orgList directly, as the organizations adapter has a single
        // list.
        Group organization = orgList.get(position);
        Intent intent = new Intent(getActivity(), UserGroupDetailsActivity.class);
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(TYPE, TYPE_ORGANIZATION);
        dataBundle.putInt("org_id", organization.getId());
        dataBundle.putString("org_title", organization.getName());
        dataBundle.putString("org_avatar_url", organization.getPicture());
        dataBundle.putInt("org_members_count", organization.getMembersCount());

        dataBundle.putString("org_phone", organization.getPhone());
        // The organization description is stored under the same key the group details use for
        // descriptions.
        dataBundle.putString("group_desc", organization.getDescription());
        dataBundle.putString("org_email", organization.getEmail());
        dataBundle.putString("org_website", organization.getWebsite());
        dataBundle.putInt("org_groups_count", organization.getGroupsCount());

        intent.putExtras(dataBundle);
        startActivity(intent);
    }

    @Override
    public void onBookClick(int position) {

    }

    @Override
    public void onGroupClick(int position) {
        Group group;
        // Approved rows are indexed straight into groupList, while unapproved rows are mapped to
        // an index in their own list through the adapter; any other row type returns without
        // opening details.
        switch (groupsAdapter.getItemViewType(position)) {
            // approved group
            case GroupsAdapter.VIEW_TYPE_APPROVED:
                group = groupList.get(position);
                break;

            // unapproved group
            case GroupsAdapter.VIEW_TYPE_UNAPPROVED:
                group = unApprovedGroupsList.get(groupsAdapter.getItemPositionByViewType(position));
                break;

            default:
                return;
        }

        Intent detailsIntent = new Intent(getActivity(), UserGroupDetailsActivity.class);
        Bundle dataBundle = new Bundle();
        dataBundle.putInt(TYPE, TYPE_GROUP);
        dataBundle.putString("group_title", group.getName());
        dataBundle.putString("group_desc", group.getDescription());
        dataBundle.putString("group_avatar", group.getPicture());
        dataBundle.putInt("group_members", group.getGroupMembersCount());
        dataBundle.putInt("org_id", group.getOrganizationId());
        dataBundle.putInt("group_id", group.getId());

        // Adds the parent organization's fields when it is in orgList; if it is not found, only
        // the group's own org_id stays in the bundle.
        setOrganizationInfo(dataBundle, group.getOrganizationId());

        detailsIntent.putExtras(dataBundle);
        startActivity(detailsIntent);
    }

    /**
     * Linear search of orgList that stops at the first organization whose id matches.
     */
    private void setOrganizationInfo(Bundle dataBundle, int orgId) {
        for (Group organization : orgList) {
            if (organization.getId() == orgId) {
                dataBundle.putInt("org_id", orgId);
                dataBundle.putString("org_title", organization.getName());
                dataBundle.putString("org_avatar_url", organization.getPicture());
                dataBundle.putInt("org_groups_count", organization.getGroupsCount());
                dataBundle.putInt("org_members_count", organization.getMembersCount());
                break;
            }
        }
    }

    @Override
    public void onTabChanged(String tag) {
        // Moves the pager to the selected tab and updates the title, mirroring onPageSelected.
        mViewPager.setCurrentItem(tabHost.getCurrentTab());
        updateActivityTitle(tabHost.getCurrentTab());
    }

    /**
     * TabHost requires content for every tab, so this factory returns an empty View for every tag
     * while the ViewPager shows the real pages.
     */
    private class TabFactory implements TabHost.TabContentFactory {
        private Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            return new View(mContext);
        }
    }
}
