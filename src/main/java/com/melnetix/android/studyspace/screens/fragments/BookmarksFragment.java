/*
 * Shows, opens and deletes the bookmarks of one book inside BookDetailsActivity, whose database
 * helper and API provider it borrows. The local database is read first and the list filled, then
 * the server list is fetched, written to the database and read back, so the screen always shows
 * the database copy. Deleting goes through the server when online and then removes the local row,
 * or removes it locally only when offline; each path reloads from the database after a successful
 * local delete. Tapping a bookmark returns its paragraph hash to the caller and closes the
 * activity.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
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
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.collections.BookmarkCollection;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Bookmark;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.BookDetailsActivity;
import com.melnetix.android.studyspace.widgets.adapters.BookmarksAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Bookmarks Fragment for {@link com.melnetix.android.studyspace.screens.activities.BookDetailsActivity}
 * <p/>
 * Showing bookmarks for reader and manage it. Deleting from server and local database.
 */

public class BookmarksFragment extends Fragment {

    private StudySpaceApiProvider studySpaceApiProvider;

    /**
     * Latest result from the database; updateUi treats null as having no bookmarks.
     */
    BookmarkCollection bookmarkCollection;


    private ListView mListView;
    private BookmarksAdapter mAdapter;
    private View emptyView;
    private View mProgress;
    private Utils mUtils;
    private int bookId;
    private DatabaseHelper dbHelper;

    public BookmarksFragment() {
    }

    public static BookmarksFragment newInstance(int bookId) {
        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putInt("book_id", bookId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUtils = new Utils();
        if (getArguments() != null) {
            bookId = getArguments().getInt("book_id");
        }
        // Casts the host, so this fragment can only be attached to BookDetailsActivity.
        dbHelper = ((BookDetailsActivity) getActivity()).dbHelper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_bookmarks,
                container, false);
        mProgress = mView.findViewById(R.id.bookmarks_progress);
        mListView = (ListView) mView.findViewById(R.id.list_bookmarks);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item through the list's current adapter and sends only its hash back.
                openBookmark(((Bookmark) mListView.getAdapter().getItem(position)).getHash());
            }
        });
        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
        emptyView = mView.findViewById(R.id.empty_bookmarks);
        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here rather than in onCreate; it must be set before getBookmarksFromInet on the
        // next lines.
        studySpaceApiProvider = ((BookDetailsActivity) getActivity()).studySpaceApiProvider;
        // Database first so stored bookmarks show while the server request runs.
        loadData();
        getBookmarksFromInet(bookId);
    }

    /**
     * load the bookmark from DB
     */
    private void loadData() {
        dbHelper.getBookmarks(bookId, new DataBaseInteractionInterface<BookmarkCollection>() {
            @Override
            public void onResponseFromDb(BookmarkCollection entity) {
                bookmarkCollection = entity;
                updateUi();
            }
        });
    }


    /**
     * update the UI from fetched bookmarks
     */
    private void updateUi() {
        // The adapter is reused only if it exists and the list still has one; otherwise a new
        // adapter is built and attached.
        if (mAdapter != null && mListView.getAdapter() != null) {
            mAdapter.updateCollection(bookmarkCollection);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new BookmarksAdapter(getActivity(), bookmarkCollection);
            mListView.setAdapter(mAdapter);
        }
        // The empty view appears only when the database gave null, not for a collection that is
        // merely empty.
        emptyView.setVisibility(bookmarkCollection == null ? View.VISIBLE : View.GONE);
        // Each database load ends by hiding the progress view.
        setProgress(false);
    }

    private void setProgress(boolean value) {
        mProgress.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bookmarks_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.bookmarks_refresh:
                // Offline refresh shows an error dialog, whereas getBookmarksFromInet on its own
                // just does nothing when offline.
                if (mUtils.isOnline(getActivity())) {
                    getBookmarksFromInet(bookId);
                } else {
                    mUtils.showErrorDialog(getActivity(),
                            getString(R.string.error_available_online_only));
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    /**
     * Inflates the context menu for a bookmark item
     *
     * @param menu     Context menu
     * @param v        View
     * @param menuInfo Menu Info
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Uses the book_details menu, which holds the remove bookmark action handled in
        // onContextItemSelected.
        getActivity().getMenuInflater().inflate(R.menu.book_details, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.action_remove_bookmark:
                int position = info.position;
                // The position from the long-press picks the adapter item; its own book id is
                // sent, not the fragment's.
                Bookmark bookmark = (Bookmark) mAdapter.getItem(position);
                String hash = bookmark.getHash();
                int bookId = bookmark.getBookId();
                deleteBookmark(bookId, hash);
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }


    /**
     * Get Bookmarks from server for the provided book ID
     *
     * @param bookId BookID
     */
    private void getBookmarksFromInet(final int bookId) {
        if (mUtils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.getBookmarks(bookId, new Response.Listener<BookmarkCollection>() {
                @Override
                public void onResponse(BookmarkCollection response) {

                    dbHelper.updateBookmarks(response, bookId, new DataBaseInteractionInterface<Boolean>() {
                        @Override
                        public void onResponseFromDb(Boolean done) {
                            // Reload happens only when the write succeeded and the fragment is
                            // still attached, since the reply may come late.
                            if (done && isAdded()) {
                                loadData();
                            }
                        }
                    });


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Both checks guard against a reply arriving after the fragment left its
                    // activity, when there is no context for the toast.
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity(),
                                getString(R.string.get_bookmark_error), Toast.LENGTH_SHORT).show();
                        // Relogin is attempted only when the server actually answered.
                        if (error.networkResponse != null) {
                            Utils.relogin(getActivity(), error);
                        }
                    }
                }
            }));
        }
    }


    /**
     * Delete a bookmark on the server and in the local database for the provided book ID and hash,
     * or only locally when offline
     *
     * @param bookId Book ID
     * @param hash   Hash Id
     */
    private void deleteBookmark(final int bookId, final String hash) {
        if (mUtils.isOnline(getActivity())) {

            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.deleteBookmark(bookId, hash, new Response.Listener<Bookmark>() {
                @Override
                public void onResponse(Bookmark response) {
                    // The local row is removed only after the server confirmed; the second
                    // argument is true here and false on the offline path.
                    if (dbHelper.deleteBookmark(hash, true) && isAdded() && getActivity() != null) {
                        loadData();
                        Toast.makeText(getActivity(), "Deleted ", Toast.LENGTH_LONG).show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity(), "Server Error", Toast.LENGTH_LONG).show();
                        if (error.networkResponse != null) {
                            Utils.relogin(getActivity(), error);
                        }
                    }
                }
            }));


        } else {
            // When offline the server is not contacted at all; only the local row is removed and
            // the list reloaded.
            if (dbHelper.deleteBookmark(hash, false)) {
                loadData();
            }
        }
    }


    /**
     * Returns the hash under "paragraphHash" with RESULT_OK and closes the host activity, so the
     * caller can jump to that paragraph.
     */
    private void openBookmark(String hash) {
        Intent result = new Intent();
        result.putExtra("paragraphHash", hash);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }


}
