/*
 * Drives BookActivity through Robolectric: the HTML handed to HTML5WebView through
 * loadDataWithBaseURL is read as the chapter on screen, and the last loaded javascript: url as the
 * script run on it. The page's side is played by calling the view's JSInterface methods or its
 * WebViewClient's shouldOverrideUrlLoading. The static helpers build the reader from the library's
 * intent, wait for a paragraph, give the view a width and page count, and send selection links;
 * several of them are reused from other tests. The tests check both the screen and
 * DatabaseHelper's stored state, online and offline.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.melnetix.android.studyspace.collections.ImageCollection;
import com.melnetix.android.studyspace.database.BookProgressTable;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.MetricsConverter;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.objects.BookProgress;
import com.melnetix.android.studyspace.objects.Bookmark;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.BookActivity;
import com.melnetix.android.studyspace.screens.activities.BookDetailsActivity;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.NewMessageActivity;
import com.melnetix.android.studyspace.services.VideoCacheService;
import com.melnetix.android.studyspace.widgets.AboutDialog;
import com.melnetix.android.studyspace.widgets.BookPopupMenu;
import com.melnetix.android.studyspace.widgets.CommentDialog;
import com.melnetix.android.studyspace.widgets.HTML5WebView;
import com.melnetix.android.studyspace.widgets.ShareDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader (BookActivity) against the stand-in server. What the WebView is asked to load stands
 * for the page, and the page's answers are the calls it would make into JSInterface or the links it
 * would follow.
 */
public class ReaderTest extends AppTestCase {

    /** The reader with the intent the library sends. */
    static ActivityController<BookActivity> reader(Activity from, int bookId) {
        // The bookId extra is the only input, and setup runs create through resume, so loading
        // starts at once.
        return Robolectric.buildActivity(BookActivity.class,
                new Intent(from, BookActivity.class).putExtra("bookId", bookId)).setup();
    }

    static HTML5WebView web(BookActivity reader) {
        return (HTML5WebView) reader.findViewById(R.id.book_web_view);
    }

    /** The page the reader loaded last. */
    static String page(BookActivity reader) {
        // An empty string before anything is loaded lets callers use contains without a null
        // check.
        return shadowOf(web(reader)).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(web(reader)).getLastLoadDataWithBaseURL().data;
    }

    static String lastScript(BookActivity reader) {
        // Idles the main looper first, so a script posted to it has already been loaded.
        idle();
        return shadowOf(web(reader)).getLastLoadedUrl();
    }

    static String pageLabel(BookActivity reader) {
        return ((TextView) reader.findViewById(R.id.tv_book_page)).getText().toString();
    }

    static BookActivity openAt(Activity from, int bookId, final String paragraph) {
        final BookActivity reader = reader(from, bookId).get();
        // Ready once the page's HTML carries the paragraph's data-id attribute.
        waitUntil(() -> page(reader).contains("data-id=\"" + paragraph + "\""));
        return reader;
    }

    /**
     * The page measures its columns, count pages of the view's width. The web engine sets a WebView's
     * frame, so here the view gets the screen's width by hand.
     */
    static void pageCount(BookActivity reader, int count) throws Exception {
        HTML5WebView web = web(reader);
        // The view is never laid out, so mRight is set by reflection; with mLeft at 0, getWidth
        // then returns 320 pixels.
        Field right = View.class.getDeclaredField("mRight");
        right.setAccessible(true);
        right.setInt(web, 320);
        // The page would report a scroll width of count times the view's width in dp, which the
        // reader turns into count pages; with count 3 the label reads "1 / 3", as the tests check.
        web.getJsInterface().getWrapperScrollWidth(count * Math.round(MetricsConverter.getDpFromPx(web.getWidth())));
        idle();
    }

    /** The page follows a link (a selection, or a video or audio link). */
    static void follow(BookActivity reader, String url) {
        shadowOf(web(reader)).getWebViewClient().shouldOverrideUrlLoading(web(reader), url);
        idle();
    }

    /** The page answers a tap on the paragraph with its selection link, and the popup opens. */
    static BookPopupMenu select(BookActivity reader, String hash, String text) throws Exception {
        // URLEncoder writes spaces as "+", so they are turned into %20 to decode back to spaces
        // inside the selection text.
        follow(reader, "selection://" + URLEncoder.encode("{\"hash\":\"" + hash + "\",\"text\":\"" + text + "\"}", "UTF-8")
                .replace("+", "%20"));
        // The selection link opens the paragraph popup, the latest dialog.
        BookPopupMenu popup = (BookPopupMenu) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return popup;
    }

    static void fling(HTML5WebView web, float fromX, float toX) {
        // Down, move and up 10 ms apart over a horizontal distance make a fast swipe; right to
        // left turns forward and left to right turns back, as the paging test shows.
        long t = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
        idle();
    }

    @Test
    public void aBookOpensOnlineAndIsStoredOfflineItOpensFromTheDatabaseElseItIsNotAvailable() throws Exception {
        final MainActivity main = login("bob@example.com", "bob-pass2");
        waitUntil(() -> LibraryTest.shownTitles(main).contains("Open Pages"));
        // the library rebuilds its tabs, back on the books tab, once its answers are in
        waitForBackgroundWork();
        // Tab 1 lists the study books, among them the one opened below.
        LibraryTest.selectTab(main, 1);
        waitUntil(() -> LibraryTest.shownTitles(main).contains("Foundations of Study"));
        ((AdapterView<?>) main.findViewById(R.id.study_horizontal_lv))
                .performItemClick(null, LibraryTest.shownTitles(main).indexOf("Foundations of Study"), 0);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // The reader is started for a result under this request code, so its result goes back to
        // the library.
        assertEquals(4445, opened.requestCode);
        // Built from the exact intent the library started, so its extras are the library's own.
        final BookActivity reader = Robolectric.buildActivity(BookActivity.class, opened.intent).setup().get();
        waitUntil(() -> page(reader).contains("data-id=\"b1c1p1\""));

        // The current chapter only, with the script and styles from assets, images from the book's folder.
        String page = page(reader);
        assertFalse(page.contains("b1c2p1"));
        assertTrue(page.contains("function gotoPage") && page.contains("column-width") && page.contains("font-size: 16px"));
        assertTrue(shadowOf(web(reader)).getLastLoadDataWithBaseURL().baseUrl.endsWith("/books/1/"));
        final DatabaseHelper db = DatabaseHelper.getInstance(main);
        final File image = new File(StudyspaceApp.getAppFolder() + "/books/1/figure1.png");
        // Storing runs in the background after the chapter shows; the book counts as stored only
        // once its details are marked loaded and its image file exists.
        waitUntil(() -> db.getBookDetails(1).isBookLoaded() && image.exists());
        Book stored = db.getBookDetails(1);
        assertEquals(3, stored.getChaptersCollection().getChapters().size());
        assertEquals(2, stored.getQuestionsCollection().getQuestions().size());
        assertEquals(4, stored.getSupplimentsCollection().getSupplements().size());
        // The reader has set RESULT_OK for the library by the time the book is stored.
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // An image url that starts with its host name is fetched over https.
        ImageCollection.parseJsonObject(9, new JSONArray("[\"www.example/files/books/1/figure1.png\"]"));
        waitUntil(new File(StudyspaceApp.getAppFolder() + "/books/9/figure1.png")::exists);

        // Offline, book 1 opens from the database at its first paragraph, while book 2, never
        // stored, brings up the not-available alert.
        setOnline(false);
        openAt(main, 1, "b1c1p1");
        reader(main, 2);
        assertEquals(main.getString(R.string.error_book_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pagesTurnByTheCountThePageGivesChaptersFollowAndSectionResultsAreActedOn() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        BookActivity reader = openAt(main, 1, "b1c1p1");
        // With three pages the reader goes to page index 0 and labels it "1 / 3".
        pageCount(reader, 3);
        assertEquals("javascript:gotoPage(0)", lastScript(reader));
        assertEquals("1 / 3", pageLabel(reader));
        // A right to left swipe turns one page forward, to index 1.
        fling(web(reader), 300, 50);
        assertEquals("javascript:gotoPage(1)", lastScript(reader));
        assertEquals("2 / 3", pageLabel(reader));
        // From "2 / 3" the first call reaches the last page and the second passes the chapter's
        // end into the next chapter.
        reader.goToNextPage();
        reader.goToNextPage();
        waitUntil(() -> page(reader).contains("b1c2p1"));
        pageCount(reader, 2);
        assertEquals("1 / 2", pageLabel(reader));
        // A backward swipe on the first page of chapter two loads chapter one again, which opens
        // on its last page: index 2, "3 / 3".
        fling(web(reader), 50, 300);
        waitUntil(() -> page(reader).contains("b1c1p1"));
        pageCount(reader, 3);
        assertEquals("javascript:gotoPage(2)", lastScript(reader));
        assertEquals("3 / 3", pageLabel(reader));

        // Each section opens for a result with the book and its index.
        int[] items = {R.id.book_contents, R.id.book_bookmarks, R.id.book_questions, R.id.book_comments,
                R.id.book_font_size, R.id.book_supplements};
        Intent[] sections = new Intent[items.length];
        for (int i = 0; i < items.length; i++) {
            shadowOf(reader).clickMenuItem(items[i]);
            sections[i] = shadowOf(reader).getNextStartedActivityForResult().intent;
            assertEquals(BookDetailsActivity.class.getName(), sections[i].getComponent().getClassName());
            assertEquals(1, sections[i].getIntExtra("book_id_key", 0));
            assertEquals(i, sections[i].getIntExtra("menuItem", -1));
        }
        // A chapter from the contents, a paragraph from the bookmarks, a new font size.
        shadowOf(reader).receiveResult(sections[0], Activity.RESULT_OK, new Intent().putExtra("chapterIndex", 2));
        waitUntil(() -> page(reader).contains("b1c3p1"));
        // A bookmark's paragraph loads the chapter that holds it.
        shadowOf(reader).receiveResult(sections[1], Activity.RESULT_OK, new Intent().putExtra("paragraphHash", "b1c2p3"));
        waitUntil(() -> page(reader).contains("b1c2p3"));
        pageCount(reader, 2);
        // With a paragraph to reach, the reader asks the page for that element's position instead
        // of going to page 0.
        assertEquals("javascript:window.JSInterface.getElementInfo(elementInfo('b1c2p3'))", lastScript(reader));
        int width = Math.round(MetricsConverter.getDpFromPx(web(reader).getWidth()));
        // Offset width + 5 dp lies just past the first page's width, on the second of two pages.
        web(reader).getJsInterface().getElementInfo("{\"hash\":\"b1c2p3\",\"offset\":" + (width + 5) + "}");
        assertEquals("javascript:window.JSInterface.getPageForBookmark(gotoBookmark(" + (width + 5) + "));", lastScript(reader));
        // The page answers with page index 1, so the reader goes there and shows "2 / 2".
        web(reader).getJsInterface().getPageForBookmark(1);
        assertEquals("javascript:gotoPage(1)", lastScript(reader));
        assertEquals("2 / 2", pageLabel(reader));
        // The size is saved first; font_changed_key only asks for a reload, which uses the new
        // size and stays on paragraph b1c2p3.
        PreferenceHelper.setFontSize(20);
        shadowOf(reader).receiveResult(sections[4], Activity.RESULT_OK, new Intent().putExtra("font_changed_key", true));
        waitUntil(() -> page(reader).contains("font-size: 20px") && page(reader).contains("b1c2p3"));
    }

    @Test
    public void progressIsSavedAndPostedTheBookReopensThereAndOfflineProgressIsSentOnTheNextStart() throws Exception {
        MainActivity main = login("carol@example.com", "carol-pass3");
        final DatabaseHelper db = DatabaseHelper.getInstance(main);
        ActivityController<BookActivity> controller = reader(main, 1);
        BookActivity reader = controller.get();
        // The book must be stored as well as shown, so progress has a book row to attach to.
        waitUntil(() -> page(reader).contains("b1c1p1") && db.getBookDetails(1) != null && db.getBookDetails(1).isBookLoaded());
        pageCount(reader, 2);
        // Pausing asks the page for its current paragraph through addBookmark; the call below is
        // the page's answer.
        controller.pause();
        assertEquals("javascript:window.JSInterface.getBookProgress(addBookmark());", lastScript(reader));
        web(reader).getJsInterface().getBookProgress("{\"hash\":\"b1c2p1\",\"text\":\"A note\"}");
        // A positive id shows the server's answer was stored, not only the local save.
        waitUntil(() -> db.getBookDetails(1).getBookProgress() != null && db.getBookDetails(1).getBookProgress().getId() > 0);
        assertEquals("b1c2p1", db.getBookDetails(1).getBookProgress().getCurrentHash());
        assertEquals(5, db.getBookDetails(1).getBookProgress().getParagraphNum());
        controller.stop().destroy();

        BookActivity again = openAt(main, 1, "b1c2p1");
        pageCount(again, 2);
        // Reopened at the saved paragraph, the reader seeks to it by element position once the
        // pages are counted.
        assertEquals("javascript:window.JSInterface.getElementInfo(elementInfo('b1c2p1'))", lastScript(again));

        setOnline(false);
        BookActivity offline = openAt(main, 1, "b1c2p1");
        pageCount(offline, 2);
        // Saved offline, the progress has no server id, so it is the one entry listed as unsent.
        web(offline).getJsInterface().getBookProgress("{\"hash\":\"b1c3p1\",\"text\":\"Share\"}");
        List<BookProgress> unsent = db.getOfflineProgress();
        assertEquals(1, unsent.size());
        assertEquals("b1c3p1", unsent.get(0).getCurrentHash());

        setOnline(true);
        // Starting the app again through the launcher into MainActivity sends the unsent progress;
        // getOfflineProgress returns null, not an empty list, once none is left.
        next(startLauncher(), MainActivity.class);
        waitUntil(() -> db.getOfflineProgress() == null);
        BookProgress sent = db.getBookDetails(1).getBookProgress();
        assertEquals("b1c3p1", sent.getCurrentHash());
        assertEquals(8, sent.getParagraphNum());
    }

    /**
     * Progress for book 7 and user 1; id 0 means no server id, which marks it as saved offline.
     */
    static BookProgress progress(String hash, int id, String updatedAt) {
        BookProgress progress = new BookProgress();
        progress.setBookId(7);
        progress.setUserId(1);
        progress.setId(id);
        progress.setCurrentHash(hash);
        progress.setCreatedAt("2024-01-01T00:00:00.000Z");
        progress.setUpdatedAt(updatedAt);
        return progress;
    }

    @Test
    public void progressKeepsTheNewerSideByTimeAndAnUnsentOneIsFoundUntilTheServerAnswers() {
        // Calls the table directly on the writable database, with no activity involved.
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        PreferenceHelper.setUserId("1");
        // A row with server id 5 is stored and, having an id, is not listed as offline.
        assertTrue(BookProgressTable.updateBookProgress(db, progress("a", 5, "2024-01-02T00:00:00.000Z"), 7));
        assertNull(BookProgressTable.getOfflineProgress(db));
        // An earlier updatedAt loses: the update returns false and the stored hash stays "a".
        assertFalse(BookProgressTable.updateBookProgress(db, progress("old", 0, "2024-01-01T23:59:59.000Z"), 7));
        assertEquals("a", BookProgressTable.getProgressByBookId(db, 7).getCurrentHash());

        // Saved offline: no server id, at the same time or later; found until the reply replaces it.
        assertTrue(BookProgressTable.updateBookProgress(db, progress("b", 0, "2024-01-02T00:00:00.000Z"), 7));
        assertEquals("b", BookProgressTable.getOfflineProgress(db).get(0).getCurrentHash());
        // A null updatedAt is refused even though it carries a server id.
        assertFalse(BookProgressTable.updateBookProgress(db, progress("b", 9, null), 7));
        // The server's reply, later and with id 9, replaces the offline row, so nothing is left
        // unsent.
        assertTrue(BookProgressTable.updateBookProgress(db, progress("b", 9, "2024-01-03T00:00:00"), 7));
        assertNull(BookProgressTable.getOfflineProgress(db));
        assertEquals(9, BookProgressTable.getProgressByBookId(db, 7).getId());

        // A null progress deletes the book's row and counts as a success.
        assertTrue(BookProgressTable.updateBookProgress(db, null, 7));
        assertNull(BookProgressTable.getProgressByBookId(db, 7));
    }

    @Test
    public void aParagraphIsBookmarkedCommentedAndSharedFromThePopup() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        final DatabaseHelper db = DatabaseHelper.getInstance(main);
        BookActivity reader = openAt(main, 1, "b1c1p1");
        waitUntil(() -> db.getBookDetails(1) != null && db.getBookDetails(1).isBookLoaded());
        pageCount(reader, 2);
        // A tap asks the page for the paragraph; the page answers with its selection link.
        long t = SystemClock.uptimeMillis();
        web(reader).onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        web(reader).onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Advances the main looper's clock by a second so the delayed tap handling runs and posts
        // its script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:onParagraphClick()", lastScript(reader));
        String text = "Read slowly, and read the same page twice.";

        // No bookmark exists yet, so the popup offers to add one.
        BookPopupMenu popup = select(reader, "b1c1p2", text);
        assertFalse(popup.isHasBookmark());
        popup.findViewById(R.id.btn_bookmark).performClick();
        // A positive id shows the server accepted the bookmark, not only the local save.
        waitUntil(() -> db.getBookmarkByHash(1, "b1c1p2") != null && db.getBookmarkByHash(1, "b1c1p2").getId() > 0);
        Bookmark bookmark = db.getBookmarkByHash(1, "b1c1p2");
        assertEquals(text, bookmark.getText());
        assertEquals(2, bookmark.getParagraphNumber());
        // Selecting again shows the bookmark, and the same button now removes it.
        popup = select(reader, "b1c1p2", text);
        assertTrue(popup.isHasBookmark());
        popup.findViewById(R.id.btn_bookmark).performClick();
        waitUntil(() -> db.getBookmarkByHash(1, "b1c1p2") == null);

        select(reader, "b1c1p2", text).findViewById(R.id.btn_comment).performClick();
        CommentDialog comment = (CommentDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.et_new_comment_text)).setText("Twice is better");
        // Posted online, the comment is confirmed by a toast and leaves nothing unsent; null and
        // empty both mean none.
        comment.findViewById(R.id.btn_comment_post).performClick();
        waitUntil(() -> !comment.isShowing());
        assertEquals(main.getString(R.string.comment_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getOfflineComments(1) == null || db.getOfflineComments(1).isEmpty());

        select(reader, "b1c1p2", text).findViewById(R.id.btn_share).performClick();
        ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
        // Copy puts the paragraph text, a newline and the share link on the clipboard.
        share.findViewById(R.id.share_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text + "\nhttps://app.example/shared/1/2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        select(reader, "b1c1p2", text).findViewById(R.id.btn_share).performClick();
        // Tried offline first: the dialog stays, and the second try sends the link once.
        share = (ShareDialog) ShadowDialog.getLatestDialog();
        setOnline(false);
        // Offline the tap fails and the dialog stays open for another try.
        share.findViewById(R.id.share_group_member).performClick();
        setOnline(true);
        share.findViewById(R.id.share_group_member).performClick();
        // Exactly one message screen is started, with the text and link as message_text.
        Intent message = shadowOf(reader).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(text + "\nhttps://app.example/shared/1/2", message.getStringExtra("message_text"));
    }

    @Test
    public void aFavoriteBookShowsInTheFavoriteTabAndAboutShowsTheBook() throws Exception {
        final MainActivity main = login("alice@example.com", "alice-pass1");
        waitUntil(() -> LibraryTest.shownTitles(main).contains("Open Pages"));
        // the library rebuilds its tabs, back on the books tab, once its answers are in
        waitForBackgroundWork();
        // Tab 0 holds the favourites, empty before the book is marked.
        LibraryTest.selectTab(main, 0);
        waitUntil(() -> LibraryTest.shownTitles(main).isEmpty());
        LibraryTest.selectTab(main, 1);
        waitUntil(() -> LibraryTest.shownTitles(main).contains("Foundations of Study"));
        ((AdapterView<?>) main.findViewById(R.id.study_horizontal_lv))
                .performItemClick(null, LibraryTest.shownTitles(main).indexOf("Foundations of Study"), 0);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        final BookActivity reader = Robolectric.buildActivity(BookActivity.class, opened.intent).setup().get();
        waitUntil(() -> page(reader).contains("b1c1p1"));

        shadowOf(reader).clickMenuItem(R.id.book_about);
        AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
        assertEquals("Foundations of Study", ((TextView) about.findViewById(R.id.bookTitle)).getText().toString());
        assertEquals("Academic", ((TextView) about.findViewById(R.id.categoryText)).getText().toString());
        about.dismiss();

        // Marking the favourite stores the flag and sets RESULT_OK for the library.
        shadowOf(reader).clickMenuItem(R.id.book_favorite);
        final DatabaseHelper db = DatabaseHelper.getInstance(main);
        waitUntil(() -> db.getBookDetails(1).getIsFavorite());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        reader.finish();
        // The result is delivered by hand to the library, which then lists the book on its
        // favourites tab.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        LibraryTest.selectTab(main, 0);
        waitUntil(() -> LibraryTest.shownTitles(main).equals(Arrays.asList("Foundations of Study")));
    }

    @Test
    public void aVideoLinkIsCachedWithItsProgressDialogThenOpenedAnAudioLinkOpensItsStreamAndAPageTheBrowser() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        // The system's side of the service: it is bound and started as the app asks; a restart by
        // the system brings no intent.
        VideoCacheService service = Robolectric.buildService(VideoCacheService.class).create().get();
        // A null intent is the system's restart, with start id 1.
        service.onStartCommand(null, 0, 1);
        // Binding hands the app this service's own binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(main, VideoCacheService.class), service.onBind(null));
        // Gives the app folder ample reported free space for the download.
        ShadowStatFs.registerStats(StudyspaceApp.getAppFolder(), 100000, 100000, 100000);
        BookActivity reader = openAt(main, 1, "b1c1p1");
        // Group 1 is the whole videolink and group 2 its rest, from which the plain http url is
        // built.
        Matcher video = Pattern.compile("href=\"(videolink://([^\"]+))\"").matcher(page(reader));
        assertTrue(video.find());
        String httpUrl = "http://" + video.group(2);

        // The system runs the start command before it hands the connection over, so before the looper runs.
        shadowOf(web(reader)).getWebViewClient().shouldOverrideUrlLoading(web(reader), video.group(1));
        // Hands over the start intent the tap queued, with start id 2.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // The download is done once the reader starts an activity.
        waitUntil(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) progress.findViewById(R.id.tv_video_cache_size)).getText().toString()
                .startsWith(main.getString(R.string.video_cache_size)));
        // The progress dialog showed the cache size and is closed once the download ends.
        assertFalse(progress.isShowing());
        File cached = new File(StudyspaceApp.getAppFolder() + "/books/1/videoCache/intro.mp4");
        assertTrue(cached.length() > 0);
        assertEquals(cached.getPath(), PreferenceHelper.getVideoCache(httpUrl));
        // The started activity wraps the ACTION_VIEW intent in EXTRA_INTENT, pointing at the
        // cached file.
        Intent view = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(cached.getPath(), view.getData().getPath());
        // Cached: the next tap opens it at once.
        follow(reader, video.group(1));
        assertEquals(cached.getPath(), ((Intent) shadowOf(reader).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());

        // The second chapter, at index 1, holds an audio link.
        Matcher audio = Pattern.compile("audiolink://([^\"]+)").matcher(loadChapter(reader, 1));
        assertTrue(audio.find());
        follow(reader, audio.group());
        Intent listen = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", listen.getType());
        // Audio is not cached: the view intent streams its http url.
        assertEquals("http://" + audio.group(1), listen.getData().toString());

        // Any other link opens the browser directly, with no wrapped intent.
        follow(reader, "https://outside.example/page.html");
        Intent browse = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://outside.example/page.html", browse.getDataString());

        // A malformed link fails with the download error; neither it nor the back key while another
        // video downloads touches the cached one.
        String failed = main.getString(R.string.download_error) + " " + main.getString(R.string.this_video);
        // "port" is not a number, so the link is malformed and the download fails at once.
        follow(reader, "videolink://host:port/other.mp4");
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())
                && service.getDownloadStatus() == VideoCacheService.DownloadStatus.IDLE);
        // Marks another download as running before a second video link is tapped.
        service.setDownloadStatus(VideoCacheService.DownloadStatus.STARTED);
        follow(reader, "videolink://" + video.group(2).replace("intro", "other"));
        // Cancelling the progress dialog acts as the back key while that download runs.
        progress.cancel();
        idle();
        assertTrue(cached.exists());
        assertEquals(cached.getPath(), PreferenceHelper.getVideoCache(httpUrl));
    }

    /** Turns to the chapter at the position through the contents section's result. */
    static String loadChapter(BookActivity reader, int index) {
        // The contents section is opened so its result intent can be answered with the chapter
        // index.
        shadowOf(reader).clickMenuItem(R.id.book_contents);
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("chapterIndex", index));
        return page(reader);
    }
}
