/*
 * Shows the user's books in a tab bar above a grid or list child fragment. There are fixed
 * Favorite, Books, Media and Studies tabs, plus one tab for each book creator. Selecting a tab
 * clears the books list and refills it, either from the local database for fixed tabs or from an
 * in-memory per-creator map, and then asks both child fragments to redraw. When online, the book
 * list is fetched from the server and written to the database, and the tabs and the current tab's
 * books are rebuilt from that database. Locally saved reading progress is also pushed to the
 * server. The options menu either refreshes from the server or toggles grid and list, saving the
 * choice as a preference.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.collections.BooksCollection;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.objects.BookProgress;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.BookActivity;
import com.melnetix.android.studyspace.screens.activities.FeedbackActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class StudyFragment extends Fragment implements StudySpaceApiConstants {

    /**
     * Tags for fixed tabs
     */
    private static final String TAB_STUDIES = "tab_studies";
    private static final String TAB_MEDIA = "tab_media";
    private static final String TAB_BOOKS = "tab_books";
    /**
     * Fixed tags are non-numeric, so the switch in getBooksFromDb can tell them apart from creator
     * tabs, whose tags are creator ids written as text.
     */
    private static final String TAB_TAG_FAVORITE = "tab_favorite";

    /**
     * Request code used when opening BookActivity. onActivityResult refreshes from the server only
     * for this code together with RESULT_OK.
     */
    private static final int BOOK_ACTIVITY_ID = 4445;

    public static final int ADAPTER_TYPE_HORIZONTAL = 0;
    public static final int ADAPTER_TYPE_VERTICAL = 1;

    private DatabaseHelper dbHelper;
    private Utils utils;

    private TabHost tabHost;
    private FrameLayout tabContent;
    /**
     * Static, so it is shared across all instances. It becomes true when updateBooksFromInternet
     * sends its request and false when the response arrives, or when the error arrives while the
     * fragment is added.
     */
    public static boolean isBooksListLoading = false;

    private HorizontalListViewFragment horizontalListViewFragment;
    private VerticalListViewFragment verticalListViewFragment;
    private StudySpaceApiProvider studySpaceApiProvider;

    /**
     * Books of the current tab. The same list object is passed to both child fragments in
     * onCreate, so it is always cleared and refilled in place, never reassigned.
     */
    private List<Book> books = new ArrayList<>();

    /**
     * Maps creator id to creator name, one entry per creator found by the other-books query.
     * Because it is a TreeMap, creator tabs appear in ascending id order.
     */
    private TreeMap<Integer, String> dynamicTabsMap = new TreeMap<>();
    /**
     * Maps creator id to that creator's books, kept in database order. It is read by the default
     * case of getBooksFromDb, with no database query.
     */
    private TreeMap<Integer, List<Book>> otherBooks = new TreeMap<>();

    /**
     * Lets the first onResume build the tabs, while later resumes only reload the current tab's
     * books.
     */
    private boolean isFirstStart = true;

    /**
     * Retaining the instance keeps books, the tab maps and the child fragments across
     * configuration changes. setHasOptionsMenu makes onCreateOptionsMenu get called.
     */
    public static StudyFragment newInstance() {
        final StudyFragment fragment = new StudyFragment();
        fragment.setHasOptionsMenu(true);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = DatabaseHelper.getInstance(getActivity());
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        utils = new Utils();
        if (savedInstanceState == null) { // list fragments are only created on a fresh start

            String viewType = PreferenceHelper.getBookViewType();
            horizontalListViewFragment = HorizontalListViewFragment.newInstance(books, onClick);
            verticalListViewFragment = VerticalListViewFragment.newInstance(books, onClick);
            
            // Any stored value other than "view_grid" shows the vertical list. switchView stores
            // either "view_grid" or "view_list".
            if (viewType.equals("view_grid"))
                getFragmentManager().beginTransaction()
                        .replace(R.id.study_fragment_container, horizontalListViewFragment).commit();

            else getFragmentManager().beginTransaction()
                    .replace(R.id.study_fragment_container, verticalListViewFragment).commit();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == BOOK_ACTIVITY_ID) {
            // Refetches the list; tabs and books are rebuilt once the database write reports back.
            updateBooksFromInternet();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_study, container, false);

        tabContent = (FrameLayout) rootView.findViewById(android.R.id.tabcontent);
        tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);

        // setup() must be called before adding tabs to a TabHost found by id rather than one
        // hosted by a TabActivity.
        tabHost.setup();
        tabHost.setOnTabChangedListener(tabChangeListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The server fetch starts only when online. syncOfflineBookProgress does its own online
        // check.
        if (utils.isOnline(getActivity())) {
            updateBooksFromInternet();
        }
        syncOfflineBookProgress();
    }

    /**
     * Sync book progresses that has been changes and not sent to server
     */
    private void syncOfflineBookProgress() {
        if (utils.isOnline(getActivity())) {
            // Each entry is sent as its own request. The database is updated only from a
            // successful response for that entry.
            List<BookProgress> bookProgressList = dbHelper.getOfflineProgress();

            if (bookProgressList != null) {
                for (BookProgress progress : bookProgressList) {
                    updateBookProgress(progress);
                }
            }
        }
    }

    /**
     * Add dynamic tabs with categories and sort books into this categories
     */
    private void updateDynamicTabs(List<Book> books) {
        // Both maps are rebuilt from scratch, so a creator with no books left loses its tab.
        dynamicTabsMap.clear();
        otherBooks.clear();

        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            List<Book> sortedBooks;

            // The first book seen for a creator supplies the tab name. For example, books by
            // creators 7, 3, 7 give dynamicTabsMap keys {3, 7} and otherBooks {3: [b2], 7: [b1,
            // b3]}.
            if (!dynamicTabsMap.containsKey(book.getCreatorId())) {
                dynamicTabsMap.put(book.getCreatorId(), book.getCreatorName());
                sortedBooks = new ArrayList<>();
                sortedBooks.add(book);

                otherBooks.put(book.getCreatorId(), sortedBooks);

            } else {
                otherBooks.get(book.getCreatorId()).add(book);
            }
        }

        // Tabs are rebuilt in the order Favorite, then creator tabs by ascending id, then Books,
        // Media and Studies.
        tabHost.clearAllTabs();

        View tab = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
        final TextView title = (TextView) tab.findViewById(android.R.id.title);
        title.setText(getString(R.string.tab_favorite).toUpperCase());

        TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TAG_FAVORITE);
        tabSpec.setIndicator(tab);
        tabSpec.setContent(new ContentTabFactory());
        tabHost.addTab(tabSpec);

        for (Integer key : dynamicTabsMap.keySet()) {
            tab = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
            final TextView creatorTitle = (TextView) tab.findViewById(android.R.id.title);
            creatorTitle.setText(dynamicTabsMap.get(key).toUpperCase());

            // The tag is the creator id as text, which the default case of getBooksFromDb parses
            // back into an Integer key of otherBooks.
            tabSpec = tabHost
                    .newTabSpec(String.valueOf(key));

            tabSpec.setIndicator(tab);
            tabSpec.setContent(new ContentTabFactory());

            tabHost.addTab(tabSpec);
        }

        tab = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
        final TextView booksTitle = (TextView) tab.findViewById(android.R.id.title);
        booksTitle.setText(getString(R.string.tab_books).toUpperCase());
        tabSpec = tabHost.newTabSpec(TAB_BOOKS);
        tabSpec.setIndicator(tab);
        tabSpec.setContent(new ContentTabFactory());
        tabHost.addTab(tabSpec);

        tab = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
        final TextView mediaTitle = (TextView) tab.findViewById(android.R.id.title);
        mediaTitle.setText(getString(R.string.tab_media).toUpperCase());
        tabSpec = tabHost.newTabSpec(TAB_MEDIA);
        tabSpec.setIndicator(tab);
        tabSpec.setContent(new ContentTabFactory());
        tabHost.addTab(tabSpec);

        tab = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
        final TextView studiesTitle = (TextView) tab.findViewById(android.R.id.title);
        studiesTitle.setText(getString(R.string.tab_studies).toUpperCase());
        tabSpec = tabHost.newTabSpec(TAB_STUDIES);
        tabSpec.setIndicator(tab);
        tabSpec.setContent(new ContentTabFactory());
        tabHost.addTab(tabSpec);

        // Books is selected after every rebuild. The explicit getBooksFromDb then loads that tab's
        // books whether or not a tab-change callback has already done so.
        tabHost.setCurrentTabByTag(TAB_BOOKS);
        getBooksFromDb();
    }

    private void updateBookProgress(BookProgress progress) {
        // Sends one progress entry. On success, the progress returned by the server, not the local
        // copy, is written back to the database.
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.updateBookProgress(progress, new Response.Listener<BookProgress>() {
            @Override
            public void onResponse(BookProgress response) {
                dbHelper.updateBookProgress(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A non-null networkResponse means the server answered with an error status, which
                // is handed to Utils.relogin. Errors with no response, such as a lost connection,
                // are only dropped here.
                if (isAdded() && error.networkResponse != null) {
                    Utils.relogin(getActivity(), error);
                }
            }
        }));
    }

    private void initializeTabs() {
        // Tabs are built by the callback of the other-books query, not directly here.
        getOtherBooksFromDb();
    }

    private void updateUI() {
        // The child fragments are created only when onCreate runs with no saved state, so either
        // may be null, and then nothing is redrawn.
        if (horizontalListViewFragment == null || verticalListViewFragment == null)
            return;
        else {
            horizontalListViewFragment.updateUI();
            verticalListViewFragment.updateUI();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFirstStart) {
            initializeTabs();
        } else {
            getBooksFromDb();
        }

        isFirstStart = false;
    }

    private void getOtherBooksFromDb() {

        dbHelper.getOtherBooks(new DataBaseInteractionInterface<BooksCollection>() {
            @Override
            public void onResponseFromDb(BooksCollection entity) {
                // isAdded is checked because this database callback can return after the fragment
                // has detached, while getString and getActivity need it attached.
                if (isAdded() && entity != null && entity.getBooks() != null && !entity.getBooks().isEmpty()) {
                    updateDynamicTabs(entity.getBooks());
                } else {

                    // With no other books, only the four fixed tabs are built, in the order
                    // Favorite, Books, Media and Studies, again starting on Books.
                    if (isAdded() && tabHost != null) {
                        tabHost.clearAllTabs();

                        View tab = LayoutInflater.from(tabHost.getContext()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
                        final TextView title = (TextView) tab.findViewById(android.R.id.title);
                        title.setText(getString(R.string.tab_favorite).toUpperCase());

                        TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TAG_FAVORITE);
                        tabSpec.setIndicator(tab);
                        tabSpec.setContent(new ContentTabFactory());

                        if (tabHost != null && tabSpec != null)
                            tabHost.addTab(tabSpec);

                        tab = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
                        final TextView booksTitle = (TextView) tab.findViewById(android.R.id.title);
                        booksTitle.setText(getString(R.string.tab_books).toUpperCase());
                        tabSpec = tabHost.newTabSpec(TAB_BOOKS);
                        tabSpec.setIndicator(tab);
                        tabSpec.setContent(new ContentTabFactory());

                        if (tabHost != null && tabSpec != null)
                            tabHost.addTab(tabSpec);

                        tab = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
                        final TextView mediaTitle = (TextView) tab.findViewById(android.R.id.title);
                        mediaTitle.setText(getString(R.string.tab_media).toUpperCase());
                        tabSpec = tabHost.newTabSpec(TAB_MEDIA);
                        tabSpec.setIndicator(tab);
                        tabSpec.setContent(new ContentTabFactory());
                        if (tabHost != null && tabSpec != null)
                            tabHost.addTab(tabSpec);

                        tab = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
                        final TextView studiesTitle = (TextView) tab.findViewById(android.R.id.title);
                        studiesTitle.setText(getString(R.string.tab_studies).toUpperCase());
                        tabSpec = tabHost.newTabSpec(TAB_STUDIES);
                        tabSpec.setIndicator(tab);
                        tabSpec.setContent(new ContentTabFactory());
                        if (tabHost != null && tabSpec != null)
                            tabHost.addTab(tabSpec);

                        if (tabHost != null) {
                            tabHost.setCurrentTabByTag(TAB_BOOKS);
                        }

                        getBooksFromDb();
                    }
                }
            }
        });
    }

    private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            // Any tab change, including those caused by rebuilding the tabs, reloads the books for
            // the newly current tab.
            getBooksFromDb();
        }
    };

    private void getBooksFromDb() {
        // Cleared at once so the previous tab's books are not shown while the database query runs.
        // Each callback below fills the list and then calls updateUI.
        books.clear();

        // Before any tab exists, the current tag is null or empty, so nothing is loaded.
        if (tabHost != null && !TextUtils.isEmpty(tabHost.getCurrentTabTag())) {

            switch (tabHost.getCurrentTabTag()) {

                case TAB_BOOKS: {
                    dbHelper.getBooks(new DataBaseInteractionInterface<BooksCollection>() {

                        @Override
                        public void onResponseFromDb(BooksCollection entity) {
                            if (entity != null && entity.getBooks() != null) {
                                books.clear();
                                books.addAll(entity.getBooks());
                            }
                            updateUI();
                        }
                    });
                    break;
                }

                case TAB_MEDIA: {
                    dbHelper.getMediaBooks(new DataBaseInteractionInterface<BooksCollection>() {

                        @Override
                        public void onResponseFromDb(BooksCollection entity) {

                            if (entity != null && entity.getBooks() != null) {
                                books.clear();
                                books.addAll(entity.getBooks());
                            }
                            updateUI();
                        }
                    });
                    break;
                }


                case TAB_STUDIES: {
                    dbHelper.getStudyBooks(new DataBaseInteractionInterface<BooksCollection>() {

                        @Override
                        public void onResponseFromDb(BooksCollection entity) {

                            if (entity != null && entity.getBooks() != null) {
                                books.clear();
                                books.addAll(entity.getBooks());
                            }
                            updateUI();
                        }
                    });
                    break;
                }

                case TAB_TAG_FAVORITE: {
                    dbHelper.getFavoriteBooks(new DataBaseInteractionInterface<BooksCollection>() {

                        @Override
                        public void onResponseFromDb(BooksCollection entity) {

                            if (entity != null && entity.getBooks() != null)
                                books.addAll(entity.getBooks());

                            updateUI();
                        }
                    });
                    break;
                }

                // Any other tag is a creator tab. For example, tag "12" reads otherBooks.get(12)
                // from memory, with no database query.
                default: {
                    books.clear();
                    books.addAll(otherBooks.get(Integer.valueOf(tabHost.getCurrentTabTag())));
                    updateUI();
                    break;
                }

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.study_fragment_menu, menu);

        MenuItem changeViewItem = menu.findItem(R.id.change_view);
        // The icon shows the layout a tap would switch to. A saved grid gives the vertical icon,
        // and anything else gives the horizontal one.
        changeViewItem.setIcon(PreferenceHelper.getBookViewType().equals("view_grid") ?
                R.drawable.ic_action_vertical_view : R.drawable.ic_action_horizontal_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            case R.id.refresh_books: {
                // Refresh needs a connection. Offline, an error dialog is shown instead of a
                // request.
                if (utils.isOnline(getActivity()))
                    updateBooksFromInternet();
                else
                    utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
                break;
            }

            case R.id.change_view: {
                switchView();
                break;
            }


            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void switchView() {
        // The choice comes from the fragment actually in the container, not from the preference.
        // The preference is then set to match the fragment put in.
        if (getFragmentManager().findFragmentById(R.id.study_fragment_container)
                instanceof HorizontalListViewFragment) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.study_fragment_container, verticalListViewFragment).commit();
            PreferenceHelper.setBookViewType("view_list");

        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.study_fragment_container, horizontalListViewFragment).commit();
            PreferenceHelper.setBookViewType("view_grid");

        }

        // Rebuilds the options menu so onCreateOptionsMenu picks the icon for the new view type.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void updateBooksFromInternet() {
        if (utils.isOnline(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.refreshing),Toast.LENGTH_SHORT).show();
            showProgressBar(true);
            StudyFragment.isBooksListLoading = true;
            // The request goes on the app-wide Volley queue. Both callbacks may run after the
            // fragment detaches, so UI work inside them is guarded by isAdded.
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.getBooksList(new Response.Listener<BooksCollection>() {
                        @Override
                        public void onResponse(BooksCollection response) {
                            isBooksListLoading = false;
                            // The server list is stored first. Tabs and books are then rebuilt
                            // from the database, not from this response.
                            dbHelper.updateBooksList(response,
                                    new DataBaseInteractionInterface<Boolean>() {

                                        @Override
                                        public void onResponseFromDb(Boolean done) {

                                            if (isAdded()) {
                                                // Reloads when nothing is shown yet, and otherwise
                                                // only when the database update reports true.
                                                if (books.isEmpty()) {
                                                    getOtherBooksFromDb();
                                                    getBooksFromDb();
                                                } else if (done) {
                                                    getOtherBooksFromDb();
                                                    getBooksFromDb();
                                                }
                                            }
                                        }

                                    });
                            if (isAdded()) {
                                // The progress bar is hidden as soon as the write starts, before
                                // the database callback reloads the tabs.
                                showProgressBar(false);
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            if (isAdded()) {
                                isBooksListLoading = false;
                                showProgressBar(false);
                                // Only server error responses lead to relogin. Failures without a
                                // response just hide progress and are logged.
                                if (error.networkResponse != null) {
                                    Utils.relogin(getActivity(), error);
                                }
                            }
                            Log.e("updateBooksFromInternet", error.toString());

                        }
                    }));
        } else {
            // offline: tell the user that there is no connection
            utils.showErrorDialog(getActivity(), getString(R.string.error_no_internet));

        }
    }

    private void showProgressBar(boolean visibility) {
        if (horizontalListViewFragment == null || verticalListViewFragment == null)
            return;
        else {
            horizontalListViewFragment.setProgressBarVisibility(visibility);
            verticalListViewFragment.setProgressBarVisibility(visibility);
        }

    }

    /**
     * Every tab returns the same tabContent frame. Switching tabs changes which books are loaded
     * into the list, not which view is shown.
     */
    private class ContentTabFactory implements TabHost.TabContentFactory {

        @Override
        public View createTabContent(String tag) {
            return tabContent;
        }
    }

    /**
     * Click handler handed to both child fragments in onCreate.
     */
    private HorizontalListViewFragment.OnClick onClick = new HorizontalListViewFragment.OnClick() {

        @Override
        public void feedbackClick() {
            startActivity(new Intent(getActivity(), FeedbackActivity.class));

        }

        @Override
        public void listItemClick(int position) {
            // position indexes the current books list, so it must match what the child fragment is
            // showing.
            Book currentBook = books.get(position);
            // A book opens if it is already stored locally or the device is online. Its id is
            // passed as "bookId", and the activity is started for result with BOOK_ACTIVITY_ID.
            if (currentBook.isBookLoaded() || utils.isOnline(getActivity())) {
                Intent openBook = new Intent(getActivity(),
                        BookActivity.class);
                openBook.putExtra("bookId", books.get(position).getId());
                getActivity().startActivityForResult(openBook, BOOK_ACTIVITY_ID);
            } else {
                utils.showErrorDialog(getActivity(), getString(R.string.error_book_not_available));
            }

        }
    };
}
