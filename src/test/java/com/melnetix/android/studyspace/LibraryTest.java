/*
 * Drives the main screen through Robolectric after a login and checks what the user sees: the
 * Study tabs, the switch between covers and text rows, the search tabs, and which screen a picked
 * row opens. The later tests call BooksTable directly on the app's database to pin down how a list
 * refresh stores, updates and removes rows for each user, and how the tab queries split those
 * rows. The UI tests use AppTestCase helpers such as login, waitUntil and waitForBackgroundWork,
 * and they wait for the background refresh before reading a list or picking a tab. The table tests
 * first clear the books table, then switch users through PreferenceHelper.setUserId, because every
 * BooksTable call shown is scoped to that stored id.
 */
package com.melnetix.android.studyspace;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melnetix.android.studyspace.collections.BooksCollection;
import com.melnetix.android.studyspace.database.BooksTable;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.screens.activities.BookActivity;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.screens.fragments.HorizontalListViewFragment;
import com.melnetix.android.studyspace.screens.fragments.SearchFragment;
import com.melnetix.android.studyspace.screens.fragments.StudyFragment;
import com.melnetix.android.studyspace.screens.fragments.VerticalListViewFragment;
import com.melnetix.android.studyspace.widgets.adapters.GroupsPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library (Study screen) and the search, from the login against the stand-in server, and the
 * rules of the books table they rest on.
 */
public class LibraryTest extends AppTestCase {

    /** Titles the book list in the study container shows. */
    static List<String> shownTitles(MainActivity main) {
        // The stored view type decides which view is read: "view_grid" means the cover list, and
        // anything else means the vertical list. A caller that changes the preference must also
        // have the matching fragment showing.
        AdapterView<?> view = (AdapterView<?>) main.findViewById(
                PreferenceHelper.getBookViewType().equals("view_grid") ? R.id.study_horizontal_lv : R.id.vertical_book_lv);
        List<String> titles = new ArrayList<>();
        // The null checks make an absent or unfilled list read as empty instead of throwing, so
        // waitUntil can poll this before the refresh ends.
        for (int i = 0; view != null && view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            // Each adapter item is cast to Book, so an adapter holding other rows would fail here.
            titles.add(((Book) view.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * The index counts tab positions from the left, in the order the first test asserts: 0 is
     * FAVORITE, 1 and 2 are the two people, 3 is BOOKS, 4 is MEDIA and 5 is STUDIES.
     */
    static void selectTab(MainActivity main, int index) {
        // The Study screen rebuilds its tabs when a refresh ends, so the tab is picked after that.
        waitForBackgroundWork();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
    }

    @Test
    public void tabsListTheStoredBooksAfterARefreshAndTheViewChoiceIsKept() throws Exception {
        final MainActivity main = login("alice@example.com", "alice-pass1");
        final TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // Both the tab count and the first list are checked, because the tabs and the list only
        // fill in once the login's refresh has run. The first screen shows the cover list with one
        // book.
        waitUntil(() -> tabs.getTabWidget().getTabCount() == 6 && shownTitles(main).equals(Arrays.asList("Open Pages")));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            titles.add(((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        assertEquals(Arrays.asList("FAVORITE", "ALICE READER", "BOB STUDENT", "BOOKS", "MEDIA", "STUDIES"), titles);
        // From covers to text rows, a recycled cover row is replaced.
        AdapterView<?> covers = (AdapterView<?>) main.findViewById(R.id.study_horizontal_lv);
        // A cover row is built first so that it can be handed back as a recycled view after the
        // switch.
        View cover = covers.getAdapter().getView(0, null, covers);
        ((HorizontalListViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.study_fragment_container))
                .setAdapterType(StudyFragment.ADAPTER_TYPE_VERTICAL);
        // After the switch to text rows, passing the cover row as the view to reuse must still
        // give a row with no cover image. That shows the adapter builds a fresh row instead of
        // reusing a row of the other kind.
        assertNull(covers.getAdapter().getView(0, cover, covers).findViewById(R.id.iv_book_cover));
        selectTab(main, 1);
        // The titles are compared as sets, so the order of this tab's two books is not checked.
        waitUntil(() -> new HashSet<>(shownTitles(main)).equals(new HashSet<>(Arrays.asList("Foundations of Study", "Walking Together"))));
        selectTab(main, 2);
        waitUntil(() -> shownTitles(main).equals(Arrays.asList("Morning Songs")));
        selectTab(main, 4);
        // Tab 4 holds none of this user's books, so the list ends up present but empty.
        waitUntil(() -> shownTitles(main).isEmpty());

        // The menu item both swaps the fragment and stores the choice; the next start reads back
        // the stored "view_list".
        shadowOf(main).clickMenuItem(R.id.change_view);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.study_fragment_container)
                instanceof VerticalListViewFragment);
        assertEquals("view_list", PreferenceHelper.getBookViewType());
        main.finish();

        // A new start opens the list view and refreshes; so does the refresh item. Each brings back
        // a book removed locally.
        DatabaseHelper.getInstance(main).removeBookById(4);
        // Starting the launcher again goes straight to the main screen without a new login, and
        // that start runs a refresh.
        final MainActivity again = next(startLauncher(), MainActivity.class);
        waitUntil(() -> shownTitles(again).equals(Arrays.asList("Open Pages")));
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.study_fragment_container)
                instanceof VerticalListViewFragment);
        // The book is removed again so that only the refresh menu item can bring it back.
        DatabaseHelper.getInstance(again).removeBookById(4);
        selectTab(again, 4);
        // Leaving for tab 4 and returning to BOOKS makes the list read the table again, and the
        // table now lacks the book.
        selectTab(again, 3);
        waitUntil(() -> shownTitles(again).isEmpty());
        shadowOf(again).clickMenuItem(R.id.refresh_books);
        // The toast is read right after the click, before the refresh has finished.
        assertEquals(again.getString(R.string.refreshing), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> shownTitles(again).equals(Arrays.asList("Open Pages")));
    }

    /**
     * Returns null until the pager has built that page's view, so callers wait on it for a page
     * not yet shown.
     */
    static ListView resultList(SearchFragment search, int page) {
        ViewPager pager = (ViewPager) search.getView().findViewById(R.id.search_viewpager);
        Fragment list = ((GroupsPagerAdapter) pager.getAdapter()).getItem(page);
        return list.getView() == null ? null : (ListView) list.getView().findViewById(android.R.id.list);
    }

    @Test
    public void searchShowsLocalThenServerHitsAndOpensTheReaderOrDetailsWithTheOrganization() throws Exception {
        final MainActivity main = login("alice@example.com", "alice-pass1");
        final DatabaseHelper db = DatabaseHelper.getInstance(main);
        // The groups screen stores the user's organizations.
        openDrawerItem(main, 2);
        // Waits until the groups screen has fetched and stored the organization, because the
        // organization tab's instant result comes from the local database.
        waitUntil(() -> db.searchForOrganizations("Riverside").getOrganizationsList().size() == 1);
        openDrawerItem(main, MainActivity.SCREEN_SEARCH);
        final SearchFragment search = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        final TabHost tabs = (TabHost) search.getView().findViewById(R.id.search_tabHost);

        // Organizations: the local hit shows at once.
        search.onQueryTextChange("Riverside");
        final ListView orgs = resultList(search, 0);
        // Checked without waiting, because the local result is set synchronously when the query
        // changes.
        assertEquals(1, orgs.getAdapter().getCount());
        orgs.performItemClick(null, 0, 0);
        Intent org = shadowOf(main).getNextStartedActivity();
        assertEquals(UserGroupDetailsActivity.class.getName(), org.getComponent().getClassName());
        // The "type" extra is 0 for an organization; the group opened further down carries 1.
        assertEquals(0, org.getIntExtra("type", -1));
        assertEquals("Riverside Learning Center", org.getStringExtra("org_title"));

        // Groups: the server's hit opens the group with its organization's details.
        // An empty query sends nothing, so no late answer for the previous tab's query comes in.
        search.onQueryTextChange("");
        // The server's answer for the cleared query comes late and is dropped.
        waitForBackgroundWork();
        // Clearing the query empties the list, and the late server answer for the old query must
        // not fill it again.
        assertEquals(0, orgs.getAdapter().getCount());
        tabs.setCurrentTab(1);
        search.onQueryTextChange("Tuesday");
        final ListView groups = resultList(search, 1);
        waitUntil(() -> groups.getAdapter().getCount() == 1);
        groups.performItemClick(null, 0, 0);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        UserGroupDetailsActivity details = next(main, UserGroupDetailsActivity.class);
        assertEquals(1, details.getIntent().getIntExtra("type", -1));
        assertEquals("Riverside Learning Center", details.getIntent().getStringExtra("org_title"));
        assertEquals("/files/organizations/1/riverside.png", details.getIntent().getStringExtra("org_avatar_url"));

        // Books: no local title has the word, the server finds it in descriptions; a hit opens the reader.
        search.onQueryTextChange("");
        tabs.setCurrentTab(2);
        waitUntil(() -> resultList(search, 2) != null);
        search.onQueryTextChange("reading");
        final ListView books = resultList(search, 2);
        // The count is 0 right after typing, because no stored title contains the word; only the
        // server's answer can fill this list.
        assertEquals(0, books.getAdapter().getCount());
        // The server matches descriptions and returns two books; the first row is book 1.
        waitUntil(() -> books.getAdapter().getCount() == 2);
        books.performItemClick(null, 0, 0);
        Intent book = shadowOf(main).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(1, book.getIntExtra("bookId", -1));
    }

    @Test
    public void eachMainScreenOpensTheBookOfItsOwnListAndTheListViewOutlivesARotationAndANewView() throws Exception {
        final MainActivity first = login("alice@example.com", "alice-pass1");
        // The first screen is still on covers, so its cover list is the one clicked below.
        waitUntil(() -> shownTitles(first).equals(Arrays.asList("Open Pages")));
        // A second main screen on the same stored data is moved to tab 1, so its list differs from
        // the first screen's list.
        final MainActivity second = next(startLauncher(), MainActivity.class);
        selectTab(second, 1);
        waitUntil(() -> shownTitles(second).contains("Foundations of Study"));
        ((AdapterView<?>) first.findViewById(R.id.study_horizontal_lv)).performItemClick(null, 0, 0);
        // The click on the first screen must open book 4 from that screen's own list, not whatever
        // the second screen's tab shows in row 0.
        assertEquals(4, shadowOf(first).getNextStartedActivityForResult().intent.getIntExtra("bookId", -1));

        PreferenceHelper.setBookViewType("view_list");
        // Built from the second screen's intent with the list view already stored, so this screen
        // starts on the vertical list.
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, second.getIntent()).setup();
        waitUntil(() -> shownTitles(main.get()).equals(Arrays.asList("Open Pages")));
        // Lets the start's refresh finish so that it cannot land after the recreate.
        waitForBackgroundWork();
        // The recreate goes through a new activity instance, and the list must come back filled.
        main.recreate();
        waitUntil(() -> shownTitles(main.get()).equals(Arrays.asList("Open Pages")));
        // The list's view is made anew without a detach, as a pager does.
        remakeView(main.get().getSupportFragmentManager().findFragmentById(R.id.study_fragment_container));
        waitUntil(() -> shownTitles(main.get()).equals(Arrays.asList("Open Pages")));
    }

    /** A book row as the server list gives it. */
    static Book book(int id, int creator, int contentType, boolean favorite) {
        // Only the id, creator, content type and favorite flag matter to the table tests; the
        // title is made from the id.
        Book book = new Book();
        book.setId(id);
        book.setTitle("Book " + id);
        book.setCreatorId(creator);
        book.setContentType(contentType);
        book.setIsFavorite(favorite);
        // The id becomes the last digit of the timestamp's day, so callers keep ids between 1 and
        // 9 to get distinct, ordered timestamps.
        book.setPublishedAt("2024-01-0" + id + "T00:00:00.000Z");
        return book;
    }

    static BooksCollection list(Book... books) {
        BooksCollection collection = new BooksCollection();
        // The books are copied into a new ArrayList, so the collection holds a list that can be
        // changed.
        collection.setBooks(new ArrayList<>(Arrays.asList(books)));
        return collection;
    }

    static List<Integer> ids(BooksCollection collection) {
        List<Integer> ids = new ArrayList<>();
        // A null collection and a null book list both give an empty id list, so one comparison
        // covers both empty shapes the table can return.
        for (int i = 0; collection != null && collection.getBooks() != null && i < collection.getBooks().size(); i++) {
            ids.add(collection.getBooks().get(i).getId());
        }
        return ids;
    }

    @Test
    public void aListRefreshMarksUpsertsAndSweepsOnlyTheUsersBooks() {
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Rows of every user are cleared, because each test here reuses the app's database.
        db.delete("books", null, null);
        PreferenceHelper.setUserId("8");
        // An empty list inserts nothing and reports false.
        assertFalse(BooksTable.updateBooksList(db, list()));
        assertTrue(BooksTable.updateBooksList(db, list(book(1, 49, 0, false), book(2, 49, 1, false))));
        // Book 1 is marked loaded so the next update can show that the flag survives.
        BooksTable.setBookAsLoaded(db, 1, true);
        PreferenceHelper.setUserId("9");
        // Book 5 is stored under the other user id, and the first user's sweeps below must leave
        // it alone.
        assertTrue(BooksTable.updateBooksList(db, list(book(5, 49, 0, false))));

        // Updates alone report nothing new; a book gone from the list is swept, a kept one keeps
        // its loaded flag; the other user's books stay.
        PreferenceHelper.setUserId("8");
        // Book 1 is only updated, its favorite flag now true, and book 2 is missing from the list,
        // so it is deleted. Nothing is inserted, so the call returns false.
        assertFalse(BooksTable.updateBooksList(db, list(book(1, 49, 0, true))));
        assertEquals(Arrays.asList(1), ids(BooksTable.getBookList(db)));
        assertTrue(BooksTable.getBookDetails(db, 1).isBookLoaded());
        assertTrue(BooksTable.getBookDetails(db, 1).getIsFavorite());
        // Book 3 is new, so the call returns true; book 1's favorite flag is overwritten with the
        // list's false.
        assertTrue(BooksTable.updateBooksList(db, list(book(1, 49, 0, false), book(3, 49, 2, false))));
        assertFalse(BooksTable.getBookDetails(db, 1).getIsFavorite());
        // Book 3 comes before book 1, that is, the higher id with the later timestamp is listed
        // first.
        assertEquals(Arrays.asList(3, 1), ids(BooksTable.getBookList(db)));
        PreferenceHelper.setUserId("9");
        assertEquals(Arrays.asList(5), ids(BooksTable.getBookList(db)));
        PreferenceHelper.setUserId("8");
        BooksTable.updateBooksList(db, list());
        // An empty refresh deletes all of this user's rows. getBookList then returns null, not an
        // empty collection.
        assertNull(BooksTable.getBookList(db));
    }

    @Test
    public void tabQueriesSplitTheUsersBooksByCreatorContentTypeAndFavorite() {
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.delete("books", null, null);
        PreferenceHelper.setUserId("9");
        // Book 9 belongs to the other user, so none of the queries below may return it.
        BooksTable.updateBooksList(db, list(book(9, 49, 0, true)));
        PreferenceHelper.setUserId("8");
        BooksTable.updateBooksList(db, list(book(1, 49, 0, false), book(2, 49, 1, true), book(3, 49, 2, false),
                book(4, 7, 0, true), book(5, 3, 1, false), book(6, 49, 0, false)));
        // Books with the creator shared by books 1, 2, 3 and 6 and content type 0 land here
        // whatever their favorite flag, with 6 before 1.
        assertEquals(Arrays.asList(6, 1), ids(BooksTable.getBooks(db)));
        // Content type 1 with that same creator gives book 2 only. Book 5 has type 1 but another
        // creator, so it goes to the other-books tab.
        assertEquals(Arrays.asList(2), ids(BooksTable.getMedia(db)));
        assertEquals(Arrays.asList(3), ids(BooksTable.getStudyBooks(db)));
        // Every book by another creator lands here, whatever its type or favorite flag.
        assertEquals(Arrays.asList(5, 4), ids(BooksTable.getOtherBooks(db)));
        // Favorites cut across creators and types (books 4 and 2), but never include the other
        // user's book 9.
        assertEquals(Arrays.asList(4, 2), ids(BooksTable.getFavoriteBooks(db)));
        assertTrue(BooksTable.setBookAsFavorite(db, 2, false));
        // Setting the favorite flag on a book stored under another user returns false and changes
        // nothing the first user sees.
        assertFalse(BooksTable.setBookAsFavorite(db, 9, false));
        assertEquals(Arrays.asList(4), ids(BooksTable.getFavoriteBooks(db)));
        // This refresh keeps only book 1, now with type 1, so books 2 to 6 are swept and book 1
        // moves from the books tab to the media tab.
        BooksTable.updateBooksList(db, list(book(1, 49, 1, false)));
        // An empty tab query returns a collection whose book list is null, unlike getBookList,
        // which returns null itself.
        assertNull(BooksTable.getBooks(db).getBooks());
        assertNull(BooksTable.getOtherBooks(db).getBooks());
        assertEquals(Arrays.asList(1), ids(BooksTable.getMedia(db)));
    }
}
