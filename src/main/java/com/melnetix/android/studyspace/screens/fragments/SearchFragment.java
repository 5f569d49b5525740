/*
 * Searches organizations, groups and books from one action-bar search field, with each kind in its
 * own tab whose page sits in a ViewPager. Each change to the query first fills the current tab's
 * list from the local DatabaseHelper. It then sends the same query to the API, whose answer
 * replaces the local results only if the query has not changed since. The three result lists are
 * shared with the adapters and are only cleared and refilled in place. Tab taps and page swipes
 * are mirrored both ways, and a tab switch reruns the current query for the new tab. Clicking a
 * result opens a details or book screen filled from that list.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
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
import com.melnetix.android.studyspace.collections.BooksCollection;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.objects.Group;
import com.melnetix.android.studyspace.objects.GroupsCollection;
import com.melnetix.android.studyspace.objects.OrganizationsCollection;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.BookActivity;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.widgets.adapters.BooksAdapter;
import com.melnetix.android.studyspace.widgets.adapters.GroupsAdapter;
import com.melnetix.android.studyspace.widgets.adapters.GroupsPagerAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements ViewPager.OnPageChangeListener,
        TabHost.OnTabChangeListener,
        GroupsListFragment.IOnListItemClick,
        SearchView.OnQueryTextListener {

    /**
     * onQueryTextChange uses these tags to tell which tab is current; they are added in the order
     * organizations, groups, books.
     */
    private static final String TAB_TAG_GRP = "tab_groups";
    private static final String TAB_TAG_ORG = "tab_organizations";
    private static final String TAB_TAG_BOOKS = "tab_books";

    /**
     * Type strings sent to the API and matched in searchFor's switch to choose how the response is
     * cast.
     */
    private static final String SEARCH_GROUPS = "groups";
    private static final String SEARCH_BOOKS = "books";
    private static final String SEARCH_ORGANIZATIONS = "organizations";
    private static final int TAB_FONT_SIZE = 10;

    /**
     * Type code handed to GroupsListFragment for the books page; the other two pages use
     * UserGroupsFragment's codes.
     */
    public static final int TYPE_BOOKS = 2;

    private ViewPager mViewPager;
    private TabHost tabHost;
    private GroupsAdapter orgsAdapter;
    private GroupsAdapter groupsAdapter;
    private BooksAdapter booksAdapter;
    /**
     * These lists are handed to the adapters in onActivityCreated and are only mutated, never
     * reassigned, so notifyDataSetChanged reflects their new contents.
     */
    private List<Group> groupList = new ArrayList<>();
    private List<Group> orgList = new ArrayList<>();
    private List<Book> booksList = new ArrayList<>();
    /**
     * Latest query text: searchFor compares against it to drop stale answers, and onTabChanged
     * reruns it for the new tab.
     */
    private String searchText = "";
    private DatabaseHelper dbHelper;

    private StudySpaceApiProvider studySpaceApiProvider;

    /**
     * Set after the first automatic expansion so that rebuilding the menu for this instance does
     * not expand the search view again.
     */
    boolean isSearchExpanded = false;

    public static SearchFragment newInstance() {
        SearchFragment result = new SearchFragment();
        // Without this, onCreateOptionsMenu is never called and the search field is never built.
        result.setHasOptionsMenu(true);
        return result;
    }

    @Override
    public void onCreate(Bundle  savedInstanceState){
        super.onCreate(savedInstanceState);
        dbHelper = DatabaseHelper.getInstance(getActivity());
        // The cast requires a MainActivity host.
        studySpaceApiProvider = ((MainActivity) getActivity()).studySpaceApiProvider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        tabHost = (TabHost) rootView.findViewById(R.id.search_tabHost);
        mViewPager = (ViewPager) rootView.findViewById(R.id.search_viewpager);
        mViewPager.setOnPageChangeListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Tabs are built first; their listener is attached only at the end of setupTabs, so adding
        // them runs no query.
        setupTabs();
        groupsAdapter = new GroupsAdapter(getActivity(), groupList, null, UserGroupsFragment.TYPE_GROUP, true);
        orgsAdapter = new GroupsAdapter(getActivity(), orgList, null, UserGroupsFragment.TYPE_ORGANIZATION, true);
        booksAdapter = new BooksAdapter(getActivity(), StudyFragment.ADAPTER_TYPE_VERTICAL, booksList, true);

        GroupsListFragment groups = GroupsListFragment
                .newInstance(this, groupsAdapter, UserGroupsFragment.TYPE_GROUP);
        // No progress bar on these pages, since results arrive as the user types.
        groups.setProgressBarVisibility(false);

        GroupsListFragment orgs = GroupsListFragment
                .newInstance(this, orgsAdapter, UserGroupsFragment.TYPE_ORGANIZATION);
        orgs.setProgressBarVisibility(false);

        GroupsListFragment books = GroupsListFragment
                .newInstance(this, booksAdapter, TYPE_BOOKS);
        books.setProgressBarVisibility(false);


        // Page order must match tab order (0 organizations, 1 groups, 2 books), because
        // onPageSelected and onTabChanged pass indexes straight across.
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(orgs);
        fragmentList.add(groups);
        fragmentList.add(books);

        // The child fragment manager is used because the pages are nested inside this fragment.
        GroupsPagerAdapter mPagerAdapter = new GroupsPagerAdapter(getChildFragmentManager(), fragmentList);
        mViewPager.setAdapter(mPagerAdapter);
    }

    private void setupTabs(){
        tabHost.setup();
        TabHost.TabSpec tabSpec;

        View tabOrg = LayoutInflater.from(getActivity()).inflate(
                R.layout.tab_indicator_holo,
                tabHost.getTabWidget(),
                false);
        TextView orgTitle = (TextView)tabOrg.findViewById(android.R.id.title);
        orgTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_FONT_SIZE);
        orgTitle.setText(getString(R.string.tab_organizations).toUpperCase());
        tabSpec = tabHost.newTabSpec(TAB_TAG_ORG);
        tabSpec.setIndicator(tabOrg);
        // Each tab gets an empty placeholder; the visible content lives in the ViewPager, so the
        // TabHost only supplies the tab strip.
        tabSpec.setContent(new TabFactory(getActivity()));
        tabHost.addTab(tabSpec);


        View tabGrp = LayoutInflater.from(getActivity()).inflate(
                R.layout.tab_indicator_holo,
                tabHost.getTabWidget(),
                false);
        TextView groupTitle = (TextView)tabGrp.findViewById(android.R.id.title);
        groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_FONT_SIZE);
        groupTitle.setText(getString(R.string.tab_groups).toUpperCase());
        tabSpec = tabHost.newTabSpec(TAB_TAG_GRP);
        tabSpec.setIndicator(tabGrp);
        tabSpec.setContent(new TabFactory(getActivity()));
        tabHost.addTab(tabSpec);

        View tabBooks = LayoutInflater.from(getActivity()).inflate(
                R.layout.tab_indicator_holo,
                tabHost.getTabWidget(),
                false);
        TextView booksTitle = (TextView)tabBooks.findViewById(android.R.id.title);
        booksTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_FONT_SIZE);
        booksTitle.setText(getString(R.string.tab_books).toUpperCase());
        tabSpec = tabHost.newTabSpec(TAB_TAG_BOOKS);
        tabSpec.setIndicator(tabBooks);
        tabSpec.setContent(new TabFactory(getActivity()));
        tabHost.addTab(tabSpec);

        TextView title = (TextView)tabHost.getTabWidget().getChildTabViewAt(2).findViewById(android.R.id.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_FONT_SIZE);

        // Attached after all three addTab calls, so building the tabs triggers no onTabChanged.
        tabHost.setOnTabChangedListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);

        final MenuItem itemSearch = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);

        searchView.setQueryHint(getString(R.string.search_hint));

        // On the first menu build the search view opens expanded, ready for typing.
        if (!isSearchExpanded) {
            isSearchExpanded = true;
            MenuItemCompat.expandActionView(itemSearch);
            Log.d("SEARCH", "expanded");
        }

        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(itemSearch, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search resets the query text and empties all three result lists.
                searchView.setQuery("", false);
                searchText = "";
                booksList.clear();
                groupList.clear();
                orgList.clear();
                booksAdapter.notifyDataSetChanged();
                groupsAdapter.notifyDataSetChanged();
                orgsAdapter.notifyDataSetChanged();
                return true;
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // A swipe selects the matching tab, which then fires onTabChanged.
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onTabChanged(String tabId) {
        // A tab tap moves the pager; when the change came from a swipe the pager is already on
        // that page. The current text is then searched again for the newly shown kind.
        mViewPager.setCurrentItem(tabHost.getCurrentTab());
        onQueryTextChange(searchText);
    }

    @Override
    public void onOrganizationClick(int position) {
        // The position indexes orgList directly, so the adapter's rows must be in orgList order.
        Group org = orgList.get(position);
        Intent intent = new Intent(getActivity(), UserGroupDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", UserGroupsFragment.TYPE_ORGANIZATION);
        bundle.putInt("org_id", org.getId());
        bundle.putString("org_title", org.getName());
        bundle.putString("org_avatar_url", org.getPicture());
        bundle.putInt("org_members_count", org.getMembersCount());
        bundle.putString("org_phone", org.getPhone());
        bundle.putString("group_desc", org.getDescription());
        bundle.putString("org_email", org.getEmail());
        bundle.putString("org_website", org.getWebsite());
        bundle.putInt("org_groups_count", org.getGroupsCount());
        bundle.putBoolean("can_update_db", false);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onGroupClick(int position) {
        Group group = groupList.get(position);
        Intent detailsIntent = new Intent(getActivity(), UserGroupDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", UserGroupsFragment.TYPE_GROUP);
        bundle.putString("group_title", group.getName());
        bundle.putString("group_desc", group.getDescription());
        bundle.putString("group_avatar", group.getPicture());
        bundle.putInt("group_members", group.getGroupMembersCount());
        // org_id is set here so the details screen has it even when setOrganizationInfo finds no
        // matching organization.
        bundle.putInt("org_id", group.getOrganizationId());
        bundle.putInt("group_id", group.getId());
        bundle.putBoolean("can_update_db", false);
        // Adds the organization's own fields under the org_ keys, but only if a match for orgId is
        // found in the local organizations.
        // The screen opens once the asynchronous read has filled the bundle.
        setOrganizationInfo(detailsIntent, bundle, group.getOrganizationId());
    }

    /**
     * The loop stops at the first organization with a matching id; with no match, the bundle keeps
     * only the group fields set in onGroupClick.
     */
    private void setOrganizationInfo(final Intent detailsIntent, final Bundle bundle, final int orgId) {
        dbHelper.getOrganizations(new DataBaseInteractionInterface<OrganizationsCollection>() {
            @Override
            public void onResponseFromDb(OrganizationsCollection entity) {
                List<Group> orgs = entity.getOrganizationsList();
                for (Group org : orgs) {
                    if (org.getId() == orgId) {
                        bundle.putInt("org_id", orgId);
                        bundle.putString("org_title", org.getName());
                        bundle.putString("org_avatar_url", org.getPicture());
                        bundle.putInt("org_groups_count", org.getGroupsCount());
                        bundle.putInt("org_members_count", org.getMembersCount());
                        break;
                    }
                }
                // Extras are attached only inside the callback, after the lookup, so the intent
                // carries any org keys added above.
                detailsIntent.putExtras(bundle);
                startActivity(detailsIntent);
            }
        });
    }

    @Override
    public void onBookClick(int position) {
        Intent openBook = new Intent(getActivity(), BookActivity.class);
        // Only the book id is passed to BookActivity.
        openBook.putExtra("bookId", booksList.get(position).getId());
        getActivity().startActivity(openBook);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling; searching already runs
        // on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        this.searchText = newText;
        // Only the current tab is searched; the others are searched when their tab is selected,
        // through onTabChanged.
        if (!TextUtils.isEmpty(newText)) {
            String currentTab = tabHost.getCurrentTabTag();
            if (currentTab.equals(TAB_TAG_GRP)) {
                // Local results show at once and the server answer replaces them later. Example:
                // typing "ma" then "mat" on the groups tab sends two requests; the "ma" answer is
                // dropped because searchText is then "mat".
                updateGroupsUI(dbHelper.searchForGroups(newText));
                searchFor(SEARCH_GROUPS, newText);
            } else if (currentTab.equals(TAB_TAG_ORG)) {
                updateOrgsUI(dbHelper.searchForOrganizations(newText));
                searchFor(SEARCH_ORGANIZATIONS, newText);
            } else {
                updateBooksUI(dbHelper.searchForBooks(newText));
                searchFor(SEARCH_BOOKS, newText);
            }
        } else {
            // An empty query clears all three lists, notifying the adapters only if something was
            // shown.
            if (!booksList.isEmpty() || !groupList.isEmpty() || !orgList.isEmpty()) {
                booksList.clear();
                groupList.clear();
                orgList.clear();
                booksAdapter.notifyDataSetChanged();
                orgsAdapter.notifyDataSetChanged();
                groupsAdapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    private void searchFor(final String type, final String searchText) {
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.getSearchResults(type, searchText,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        // An answer for a query that has since changed or been cleared is dropped.
                        if (isAdded() && searchText.equals(SearchFragment.this.searchText)) {
                            // The type is fixed when the request is sent, so an answer for groups
                            // still fills groupList even if the user has since switched to another
                            // tab.
                            switch (type) {
                                case SEARCH_BOOKS:
                                    BooksCollection books = (BooksCollection) response;
                                    updateBooksUI(books);
                                    break;
                                case SEARCH_GROUPS:
                                    GroupsCollection groups = (GroupsCollection) response;
                                    updateGroupsUI(groups);
                                    break;
                                case SEARCH_ORGANIZATIONS:
                                    OrganizationsCollection orgs = (OrganizationsCollection) response;
                                    updateOrgsUI(orgs);
                                    break;
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors arriving after the fragment left its activity are ignored.
                        if (!isAdded() || getActivity() == null)
                            return;

                        Toast.makeText(getActivity(), getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                        // Every failure shows a toast; only those carrying an HTTP reply also lead
                        // to relogin.
                        if (error.networkResponse != null)
                            Utils.relogin(getActivity(), error);
                    }
                }));
    }

    /**
     * The list is cleared and refilled rather than replaced, because the adapter was built on this
     * list object; the same holds for the two methods below.
     */
    private void updateGroupsUI(GroupsCollection groups) {
        groupList.clear();
        groupList.addAll(groups.getGroups());
        groupsAdapter.notifyDataSetChanged();
    }

    private void updateOrgsUI(OrganizationsCollection groups) {
        orgList.clear();
        orgList.addAll(groups.getOrganizationsList());
        orgsAdapter.notifyDataSetChanged();
    }

    private void updateBooksUI(BooksCollection books) {
        booksList.clear();
        booksList.addAll(books.getBooks());
        booksAdapter.notifyDataSetChanged();
    }


    /**
     * Supplies a blank View for each tab's content, so the TabHost needs no real page views.
     */
    private class TabFactory implements TabHost.TabContentFactory
    {
        private Context mContext;

        public TabFactory(Context context)
        {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag)
        {
            return new View(mContext);
        }
    }
}
