/*
 * Drives the reader's sections end to end under Robolectric. Each test opens a book in
 * BookActivity and picks a menu item so that BookDetailsActivity starts the chosen section. It
 * then acts on that section's lists, dialogs and popups as a user would. Finally it checks the
 * DatabaseHelper rows, the server's lists fetched with the stored access token, and the HTML the
 * reader shows. The helpers act, then either run the main looper briefly or wait on a condition
 * until background replies have landed. A section's result reaches the reader only through
 * returnResult, and supplement downloads run only after deliverCommands passes the queued intents
 * to the built service.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.objects.Bookmark;
import com.melnetix.android.studyspace.objects.Chapter;
import com.melnetix.android.studyspace.objects.Comment;
import com.melnetix.android.studyspace.objects.Supplement;
import com.melnetix.android.studyspace.screens.activities.BookActivity;
import com.melnetix.android.studyspace.screens.activities.BookDetailsActivity;
import com.melnetix.android.studyspace.screens.activities.EditCommentActivity;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.fragments.SupplementPageFragment;
import com.melnetix.android.studyspace.services.SupplementsDownloadService;
import com.melnetix.android.studyspace.widgets.HTML5WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's sections, each started as the app does: log in, open book 1 in the reader as the
 * library does, then BookDetailsActivity through the reader's menu.
 */
public class SectionsJobsTest extends AppTestCase {

    /**
     * The default book id; the server paths below (/books/1/...) and the database lookups assume
     * this same id, so they must change together.
     */
    static final int BOOK = 1;

    /** Logs in and opens book 1 in the reader. */
    static BookActivity openBook(String email, String password) throws Exception {
        return openBook(login(email, password), BOOK);
    }

    /** Opens the book in the reader as the library does; returns once its reply is stored and its chapter shown. */
    static BookActivity openBook(Activity from, final int bookId) {
        // setup() takes the activity through create, start and resume, which is what starts its
        // load of the book.
        final BookActivity book = Robolectric.buildActivity(BookActivity.class,
                new Intent(from, BookActivity.class).putExtra("bookId", bookId)).setup().get();
        final HTML5WebView webView = (HTML5WebView) book.findViewById(R.id.book_web_view);
        waitForBackgroundWork();
        // All three conditions are needed: a stored row for the book, that row flagged as holding
        // data, and some HTML given to the WebView. The shadow's last load stays null until
        // loadDataWithBaseURL has been called.
        waitUntil(() -> {
            Book stored = DatabaseHelper.getInstance(book).getBookDetails(bookId);
            return stored != null && stored.isBookWithData() && shadowOf(webView).getLastLoadDataWithBaseURL() != null;
        });
        return book;
    }

    /** Picks the reader's menu item and opens the section it starts, once its first replies are in. */
    static BookDetailsActivity openSection(BookActivity book, int menuItemId) throws InterruptedException {
        // clickMenuItem goes through the activity's own menu handling, so the section is started
        // by the reader's intent, which next then picks up.
        shadowOf(book).clickMenuItem(menuItemId);
        BookDetailsActivity section = next(book, BookDetailsActivity.class);
        settle();
        return section;
    }

    /** Lets the requests and database work in flight finish. */
    static void settle() throws InterruptedException {
        // Ten rounds of 50 ms looper time and 30 ms real sleep: about 500 ms on the looper clock
        // and 300 ms of wall time. The sleeps let real background threads post their replies
        // before the next idle runs them.
        for (int i = 0; i < 10; i++) {
            idleAMoment();
            Thread.sleep(30);
        }
    }

    /** Hands the finished section's result back to the reader. */
    static void returnResult(BookActivity book, Activity section) {
        // receiveResult does not check that the section finished, so this assertion catches a
        // section that set a result but stayed open.
        assertTrue(section.isFinishing());
        // The section's own start intent identifies the request, and the reader's onActivityResult
        // gets the code and the data the section set.
        shadowOf(book).receiveResult(section.getIntent(), shadowOf(section).getResultCode(),
                shadowOf(section).getResultIntent());
        idleAMoment();
    }

    /** Makes the section's view again, as when its fragment comes back from the back stack. */
    static void remakeView(BookDetailsActivity section) {
        // The section keeps its content fragment in R.id.container; rebuilding that fragment's
        // view repeats its view setup, as a back-stack return does.
        remakeView(section.getSupportFragmentManager().findFragmentById(R.id.container));
        idleAMoment();
    }

    /** The HTML the reader last gave its WebView. */
    static String shownHtml(BookActivity book) {
        return shadowOf((HTML5WebView) book.findViewById(R.id.book_web_view)).getLastLoadDataWithBaseURL().data;
    }

    /** Runs the main looper with its clock 50 ms on, so work posted with a short delay is done too. */
    static void idleAMoment() {
        // idleFor advances the paused looper's clock and runs tasks that fall due; it does not
        // wait for real threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Taps the list row at the flat position, as a finger would. */
    static void clickRow(AbsListView list, int position) {
        idleAMoment();
        // getChildAt counts only rows on screen, so the flat position is shifted by the first
        // visible one. For example, flat position 5 with row 3 first on screen is child 2, and a
        // row off screen gives null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idleAMoment();
    }

    /** Long-presses the list row and picks the first item of the context menu it opens. */
    static void contextMenuItem(AbsListView list, int position) {
        idleAMoment();
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        idleAMoment();
        // The context menu comes up as an AlertDialog list; index 0 is clicked with a null view
        // because only the position is used to choose the item.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        idleAMoment();
    }

    /** The page's call for a tapped paragraph, then a button of the reader's paragraph popup. */
    static void paragraphAction(BookActivity book, String hash, String text, int buttonId) throws Exception {
        // The page's call is URL-encoded JSON, for example {"hash":"b1c1p3","text":"..."} encoded
        // as UTF-8. openSelection then shows the paragraph popup, which must be the latest dialog
        // for the button lookup below.
        book.openSelection(URLEncoder.encode(new JSONObject().put("hash", hash).put("text", text).toString(), "UTF-8"));
        idleAMoment();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idleAMoment();
    }

    /** The user's list at the path, asked of the server directly. */
    static JSONArray serverList(String path) throws Exception {
        // Reading the server directly, rather than the app's tables, shows what was actually
        // posted or deleted.
        return new JSONArray(api("GET", path + "?auth_token=" + PreferenceHelper.getAccessToken(), null));
    }

    @Test
    public void contentsGroupsChaptersMarksQuestionsAndOpensTheTappedChapter() throws Exception {
        BookActivity book = openBook("alice@example.com", "alice-pass1");
        BookDetailsActivity contents = openSection(book, R.id.book_contents);
        final ExpandableListView list = (ExpandableListView) contents.findViewById(R.id.elv_book_content);
        waitUntil(() -> list.getExpandableListAdapter() != null);

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Chapters are grouped under headings: group 0 has no children and group 1 has one. The
        // question mark shows on group 0's header but is hidden on group 1's child.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Why we study", ((Chapter) adapter.getGroup(0)).getTitle());
        assertEquals(0, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals("Notes in a group", ((Chapter) adapter.getChild(1, 0)).getTitle());
        assertEquals(View.VISIBLE, adapter.getGroupView(0, false, null, list).findViewById(R.id.iv_header_question).getVisibility());
        assertEquals(View.GONE, adapter.getChildView(1, 0, true, null, list).findViewById(R.id.iv_child_help).getVisibility());

        list.expandGroup(1);
        // With group 0 collapsed and group 1 expanded, flat rows are 0 for group 0, 1 for group 1
        // and 2 for its child, so the packed position (1, 0) maps to flat 2.
        clickRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)));
        assertEquals(Activity.RESULT_OK, shadowOf(contents).getResultCode());
        // The tapped child comes back as chapterIndex 2, and the reader is then expected to show
        // that chapter's text.
        assertEquals(2, shadowOf(contents).getResultIntent().getIntExtra("chapterIndex", -1));
        returnResult(book, contents);
        assertTrue(shownHtml(book).contains("Share one note each week"));

        // the next book's chapter ids repeat this one's (hdr1, ...): its own chapters are stored and listed
        BookDetailsActivity next = openSection(openBook(book, 2), R.id.book_contents);
        final ExpandableListView nextList = (ExpandableListView) next.findViewById(R.id.elv_book_content);
        waitUntil(() -> nextList.getExpandableListAdapter() != null);
        assertEquals("Setting out", ((Chapter) nextList.getExpandableListAdapter().getGroup(0)).getTitle());
    }

    @Test
    public void bookmarksAreStoredAndPostedListedOpenedAndDeletedOnTheServer() throws Exception {
        final BookActivity book = openBook("alice@example.com", "alice-pass1");
        // The first bookmark is made in chapter 1 and the second in chapter 2; both go through the
        // paragraph popup's bookmark button.
        paragraphAction(book, "b1c1p3", "Watch the introduction before the first meeting.", R.id.btn_bookmark);
        paragraphAction(book, "b1c2p1", "A note is a conversation with the text.", R.id.btn_bookmark);
        final DatabaseHelper db = DatabaseHelper.getInstance(book);
        // Waits until both stored rows carry a positive id, the sign this test uses for a finished
        // post, before counting the server's list.
        waitUntil(() -> db.getBookmarkByHash(BOOK, "b1c2p1") != null && db.getBookmarkByHash(BOOK, "b1c2p1").getId() > 0
                && db.getBookmarkByHash(BOOK, "b1c1p3").getId() > 0);
        assertEquals(2, serverList("/books/1/bookmarks.json").length());

        BookDetailsActivity bookmarks = openSection(book, R.id.book_bookmarks);
        final ListView list = (ListView) bookmarks.findViewById(R.id.list_bookmarks);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The adapter's order is not fixed here, so the row holding b1c1p3 is found by its hash.
        int position = "b1c1p3".equals(((Bookmark) list.getAdapter().getItem(0)).getHash()) ? 0 : 1;
        // The first context menu item removes the bookmark both from the local table and from the
        // server.
        contextMenuItem(list, position);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertNull(db.getBookmarkByHash(BOOK, "b1c1p3"));
        JSONArray left = serverList("/books/1/bookmarks.json");
        assertEquals(1, left.length());
        // Each server entry is wrapped in a "bookmark" object.
        assertEquals("b1c2p1", left.getJSONObject(0).getJSONObject("bookmark").getString("hash"));

        // After the delete, row 0 is the remaining bookmark; tapping it returns its paragraphHash
        // to the reader.
        clickRow(list, 0);
        assertEquals("b1c2p1", shadowOf(bookmarks).getResultIntent().getStringExtra("paragraphHash"));
        returnResult(book, bookmarks);
        assertTrue(shownHtml(book).contains("A note is a conversation with the text."));

        // one of another book, deleted offline, is deleted from that book when a section next opens online
        BookActivity other = openBook(book, 2);
        paragraphAction(other, "b2c1p1", "Every journey starts with a first step together.", R.id.btn_bookmark);
        waitUntil(() -> db.getBookmarkByHash(2, "b2c1p1") != null && db.getBookmarkByHash(2, "b2c1p1").getId() > 0);
        setOnline(false);
        // Bookmarking an already bookmarked paragraph removes the bookmark; while offline, the
        // removal is only recorded locally as an offline delete.
        paragraphAction(other, "b2c1p1", "Every journey starts with a first step together.", R.id.btn_bookmark);
        setOnline(true);
        // Any section opened online from book 1's reader is expected to send the delete that was
        // recorded against book 2.
        openSection(book, R.id.book_contents);
        // An empty offline-delete table reads as null, not as an empty list.
        waitUntil(() -> db.getOfflineDeletedBookmarks() == null);
        assertEquals(0, serverList("/books/2/bookmarks.json").length());
    }

    /** The list of the comments page at the position (0 all, 1 my groups, 2 personal). */
    static ExpandableListView commentsPage(BookDetailsActivity comments, int page) {
        ViewPager pager = (ViewPager) comments.findViewById(R.id.comments_viewpager);
        // getItem returns the page's fragment, whose view is null until that fragment is created,
        // so callers poll until this returns a list.
        View view = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page).getView();
        return view == null ? null : (ExpandableListView) view.findViewById(R.id.elv_book_comments);
    }

    /** The texts of the comments the list shows, group by group. */
    static List<String> commentTexts(ExpandableListView list) {
        List<String> texts = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // A list without an adapter yet gives an empty result, which lets waitUntil keep polling
        // instead of failing.
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                texts.add(((Comment) adapter.getChild(g, c)).getText());
            }
        }
        return texts;
    }

    /** Opens the edit popup of the comment with the text and picks the item at the index (0 edit, 1 delete). */
    static void commentMenuItem(ExpandableListView list, String text, int itemIndex) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (!text.equals(((Comment) adapter.getChild(g, c)).getText())) continue;
                list.expandGroup(g);
                idleAMoment();
                // The group is expanded first so the child row exists; its flat position is then
                // shifted to an on-screen child index, as in clickRow.
                list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c))
                        - list.getFirstVisiblePosition()).findViewById(R.id.b_book_comment_edit).performClick();
                idleAMoment();
                // The comment's edit button opens a PopupWindow whose content is a ListView of
                // actions.
                ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
                menu.performItemClick(menu.getChildAt(itemIndex), itemIndex, itemIndex);
                idleAMoment();
                return;
            }
        }
        // Reached only when no child of any group has exactly this text.
        throw new AssertionError("no comment " + text);
    }

    /** Comments on the paragraph from the reader, through its comment dialog. */
    static void postComment(BookActivity book, String hash, String paragraph, String text, int visibilityButton) throws Exception {
        paragraphAction(book, hash, paragraph, R.id.btn_comment);
        // After the comment button the latest dialog is the comment dialog, which replaces the
        // paragraph popup.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_new_comment_text)).setText(text);
        ((RadioButton) dialog.findViewById(visibilityButton)).setChecked(true);
        dialog.findViewById(R.id.btn_comment_post).performClick();
        // The dialog closing is taken as the sign that the post has finished.
        waitUntil(() -> !dialog.isShowing());
    }

    @Test
    public void commentsArePostedListedByTabEditedAndDeletedByTheirAuthor() throws Exception {
        BookActivity book = openBook("alice@example.com", "alice-pass1");
        postComment(book, "b1c2p1", "A note is a conversation with the text.", "Notes help me remember.", R.id.rb_comment_for_groups);
        // The server list already holds one other comment at index 0, so the new one is expected
        // at index 1.
        JSONObject posted = serverList("/books/1/comments.json").getJSONObject(1).getJSONObject("comment");
        assertEquals("Notes help me remember.", posted.getString("text"));
        assertEquals(1, posted.getInt("visibility"));

        final BookDetailsActivity comments = openSection(book, R.id.book_comments);
        TabHost tabs = (TabHost) comments.findViewById(R.id.comments_tab_host);
        assertEquals("My groups", ((TextView) tabs.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString());
        // Page 2 must have a created view before the page-2 assertion below can read it, and page
        // 0 must have its single comment.
        waitUntil(() -> commentsPage(comments, 2) != null && commentTexts(commentsPage(comments, 0)).size() == 1);
        assertEquals(Arrays.asList("This helped me a lot."), commentTexts(commentsPage(comments, 0)));
        assertEquals(Arrays.asList("Notes help me remember."), commentTexts(commentsPage(comments, 1)));
        assertEquals(0, commentTexts(commentsPage(comments, 2)).size());

        tabs.setCurrentTab(1);
        commentMenuItem(commentsPage(comments, 1), "Notes help me remember.", 0);
        EditCommentActivity edit = next(comments, EditCommentActivity.class);
        ((EditText) edit.findViewById(R.id.et_new_comment_text)).setText("Notes help me think.");
        ((RadioButton) edit.findViewById(R.id.rb_comment_mine)).setChecked(true);
        edit.findViewById(R.id.btn_comment_post).performClick();
        // Changing the visibility to "mine" moves the comment from the groups page (1) to the
        // personal page (2).
        waitUntil(() -> commentTexts(commentsPage(comments, 2)).size() == 1);
        assertEquals(Arrays.asList("Notes help me think."), commentTexts(commentsPage(comments, 2)));
        assertEquals(0, commentTexts(commentsPage(comments, 1)).size());
        assertEquals(2, serverList("/books/1/comments.json").getJSONObject(1).getJSONObject("comment").getInt("visibility"));

        tabs.setCurrentTab(2);
        // Item 1 of the popup deletes the comment.
        commentMenuItem(commentsPage(comments, 2), "Notes help me think.", 1);
        waitUntil(() -> commentTexts(commentsPage(comments, 2)).isEmpty());
        assertEquals(1, serverList("/books/1/comments.json").length());
    }

    /** Whether the questions list marks the question of the group as answered. */
    static boolean answeredMark(ExpandableListView list, int group) {
        // getChildView builds a fresh row for child 0 instead of reading one on screen, so this
        // works whether the group is expanded or not.
        return list.getExpandableListAdapter().getChildView(group, 0, true, null, list)
                .findViewById(R.id.iv_answered_question).getVisibility() == View.VISIBLE;
    }

    /** Taps the question of the group and returns the dialog it opens. */
    static Dialog openQuestion(ExpandableListView list, int group) {
        list.expandGroup(group);
        clickRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)));
        return ShadowDialog.getLatestDialog();
    }

    /** The user's answers to the question, as the server has them. */
    static JSONArray serverAnswers(int question) throws Exception {
        // Each question entry is wrapped in "book_question" and carries the user's answers as
        // "user_questions"; an id that is not found gives null.
        JSONArray questions = serverList("/books/1/book_questions.json");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i).getJSONObject("book_question");
            if (q.getInt("id") == question) return q.getJSONArray("user_questions");
        }
        return null;
    }

    /** Answers the question of the group in its dialog, online or off. */
    static void answer(final ExpandableListView list, int group, String text) {
        final Dialog dialog = openQuestion(list, group);
        ((EditText) dialog.findViewById(R.id.et_edit_answer)).setText(text);
        dialog.findViewById(R.id.btn_answer_save_or_ok).performClick();
        // The answered mark is set from the local answer, so this wait succeeds offline as well as
        // online.
        waitUntil(() -> !dialog.isShowing() && answeredMark(list, group));
    }

    static ExpandableListView questionsList(BookDetailsActivity questions) {
        final ExpandableListView list = (ExpandableListView) questions.findViewById(R.id.elv_book_questions);
        // Waits for both headings, since an adapter set before the data arrives would have fewer
        // groups.
        waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        return list;
    }

    @Test
    public void questionsAreListedByHeadingAndAnsweredEditedAndDeletedOnTheServer() throws Exception {
        BookActivity book = openBook("alice@example.com", "alice-pass1");
        BookDetailsActivity questions = openSection(book, R.id.book_questions);
        final ExpandableListView list = questionsList(questions);
        // Here the groups are plain heading strings, not Chapter objects as in the contents list.
        assertEquals("Why we study", list.getExpandableListAdapter().getGroup(0));
        assertEquals("Keeping notes", list.getExpandableListAdapter().getGroup(1));
        assertFalse(answeredMark(list, 1));

        answer(list, 1, "The one in the margin.");
        // Question id 2 on the server belongs to group 1's question.
        assertEquals("The one in the margin.", serverAnswers(2).getJSONObject(0).getJSONObject("user_question").getString("answer"));

        final Dialog dialog = openQuestion(list, 1);
        assertEquals("The one in the margin.", ((TextView) dialog.findViewById(R.id.tv_your_answer)).getText().toString());
        // The edit icon swaps the shown answer for the edit field, which the save button then
        // sends.
        dialog.findViewById(R.id.iv_edit_answer).performClick();
        ((EditText) dialog.findViewById(R.id.et_edit_answer)).setText("The one on the last page.");
        dialog.findViewById(R.id.btn_answer_save_or_ok).performClick();
        waitUntil(() -> !dialog.isShowing());
        assertEquals("The one on the last page.", serverAnswers(2).getJSONObject(0).getJSONObject("user_question").getString("answer"));

        // The earlier Dialog reference is clicked next, so reopening the question is expected to
        // show that same dialog again.
        openQuestion(list, 1);
        // When an answer exists, the cancel-or-delete button deletes it, which clears the mark and
        // empties the server's answers.
        dialog.findViewById(R.id.btn_answer_cancel_or_delete).performClick();
        waitUntil(() -> !dialog.isShowing() && !answeredMark(list, 1));
        assertEquals(0, serverAnswers(2).length());

        // A link in the page text whose fragment is #question2 opens that question's dialog
        // directly.
        book.openQuestion("file:///android_asset/#question2");
        idleAMoment();
        Dialog fromText = ShadowDialog.getLatestDialog();
        assertTrue(fromText.isShowing());
        assertEquals("Which note surprised you most?", ((TextView) fromText.findViewById(R.id.tv_question_text)).getText().toString().trim());

        // made again, as back from the back stack, the section lists its questions
        remakeView(questions);
        // questionsList waits again for both headings, so this checks that the rebuilt view fills
        // its list.
        questionsList(questions);
    }

    @Test
    public void aSavedFontSizeIsKeptAndTheReaderShowsTheTextAtThatSize() throws Exception {
        BookActivity book = openBook("alice@example.com", "alice-pass1");
        assertFalse(shownHtml(book).contains("18px"));
        BookDetailsActivity font = openSection(book, R.id.book_font_size);
        ((SeekBar) font.findViewById(R.id.font_size_seek_bar)).setProgress(8);
        font.findViewById(R.id.save_font_setting_button).performClick();
        assertEquals(18, PreferenceHelper.getFontSize());
        // The result flag is what makes the reader rebuild the HTML at the new size once
        // returnResult delivers it.
        assertTrue(shadowOf(font).getResultIntent().getBooleanExtra("font_changed_key", false));
        returnResult(book, font);
        assertTrue(shownHtml(book).contains("18px"));
        assertTrue(shownHtml(book).contains("Study is a habit"));
    }

    /** The list of the supplements page at the position (0 user, 1 promo, 2 leader materials). */
    static ListView supplementsPage(BookDetailsActivity supplements, int page) {
        ViewPager pager = (ViewPager) supplements.findViewById(R.id.supplements_pager);
        // The view is not null-checked, so the pages must already be created; the test idles the
        // looper before its first call.
        return (ListView) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page).getView()
                .findViewById(R.id.supplements_list_view);
    }

    /** Taps the supplement row and picks the one item of its popup; returns the item's title. */
    static String supplementAction(ListView list, int position) {
        clickRow(list, position);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup has one item, whose title names the action for the row's state: Download, Open
        // or Cancel.
        String title = ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        idleAMoment();
        return title;
    }

    /** Hands the commands the app sent to SupplementsDownloadService to the running service. */
    static void deliverCommands(ServiceController<SupplementsDownloadService> service) {
        Intent intent;
        // Draining the queue consumes every started-service intent; intents for other services are
        // dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SupplementsDownloadService.class.getName())) {
                // startCommand passes flags 0 and startId 1.
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    static String storedPath(DatabaseHelper db, int supplementId) {
        // Gives null for an unknown id; a known supplement that has not been downloaded is
        // expected to hold an empty path.
        for (Supplement supplement : db.getSupplementsByBookId(BOOK).getSupplements()) {
            if (supplement.getId() == supplementId) return supplement.getFileLocalPath();
        }
        return null;
    }

    @Test
    public void supplementsAreListedByCategoryDownloadedOpenedAndADownloadIsCancelled() throws Exception {
        BookActivity book = openBook("alice@example.com", "alice-pass1");
        final BookDetailsActivity supplements = openSection(book, R.id.book_supplements);
        TabHost tabs = (TabHost) supplements.findViewById(R.id.supplements_tabHost);
        assertEquals("Promo materials", ((TextView) tabs.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString());
        idleAMoment();
        ListView user = supplementsPage(supplements, 0), promo = supplementsPage(supplements, 1);
        assertEquals(1, user.getAdapter().getCount());
        assertEquals(2, promo.getAdapter().getCount());
        assertEquals("leader-notes.txt", ((Supplement) supplementsPage(supplements, 2).getAdapter().getItem(0)).getFileName());
        // another book's section opened meanwhile changes neither this one's pages nor its folder
        openSection(openBook(book, 2), R.id.book_supplements);
        // The service is only created here; it receives commands solely through deliverCommands or
        // startCommand below.
        ServiceController<SupplementsDownloadService> service = Robolectric.buildService(SupplementsDownloadService.class).create();
        final DatabaseHelper db = DatabaseHelper.getInstance(supplements);

        assertEquals("Download", supplementAction(user, 0));
        deliverCommands(service);
        waitUntil(() -> new File(storedPath(db, 1)).isFile());
        assertTrue(storedPath(db, 1).contains("/books/1/supplements/"));
        // the book's next online open keeps what was downloaded
        String downloaded = storedPath(db, 1);
        // Reopening book 1 online refreshes its data but must keep the stored path of the
        // downloaded file.
        openBook(book, BOOK);
        assertEquals(downloaded, storedPath(db, 1));
        assertEquals("Open", supplementAction(user, 0));
        // Open starts a chooser whose EXTRA_INTENT is an ACTION_VIEW intent for the local file,
        // typed as PDF.
        Intent chooser = shadowOf(supplements).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(storedPath(db, 1), view.getData().getPath());
        assertEquals("application/pdf", view.getType());

        // The first download waits until both are queued; the second is cancelled before its turn.
        List<Runnable> held = new ArrayList<>();
        // With the executor overridden, AsyncTask runnables are collected instead of run, so the
        // first download task waits.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        supplementAction(promo, 0);
        deliverCommands(service);
        // another section's pages, opened while it waits, leave the download service running
        openSection(book, R.id.book_supplements);
        // Null means nothing stopped the download service while the other section's pages were set
        // up.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        // Resetting the override makes later tasks run normally; held.size() of 1 below shows the
        // add and cancel for the second file went to the waiting task and started no new one.
        ShadowPausedAsyncTask.overrideExecutor(null);
        supplementAction(promo, 1);
        deliverCommands(service);
        idleAMoment();
        assertEquals("Cancel", supplementAction(promo, 1));
        deliverCommands(service);
        idleAMoment();
        assertEquals(1, held.size());
        // The held task then runs on the real pool and downloads only the first promo file (id 2),
        // because the second (id 3) was cancelled.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(held.get(0));
        waitUntil(() -> new File(storedPath(db, 2)).isFile());
        // The cancelled file keeps an empty path, so its row offers Download again.
        assertEquals("", storedPath(db, 3));
        assertEquals("Download", supplementAction(promo, 1));

        // One asked for after the task's last file, before the task has ended, is downloaded too.
        held.clear();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Delivers the download command sent by the Download tap above; its task is held again.
        deliverCommands(service);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // run() on the test thread does the task's background work, but its completion is posted
        // to the main looper, which has not run yet. The add sent next therefore reaches the
        // service while the task is still unfinished.
        held.get(0).run();
        Supplement leader = (Supplement) supplementsPage(supplements, 2).getAdapter().getItem(0);
        // The intent is built with the same extras the supplements page sends; startId is 2.
        service.withIntent(new Intent().putExtra(SupplementPageFragment.SUPPLEMENT_DOWNLOAD_ACTION, SupplementPageFragment.DOWNLOAD_ACTION_ADD)
                .putExtra(SupplementPageFragment.FILE_ID, leader.getId()).putExtra(SupplementPageFragment.FILE_NAME, leader.getFileName())
                .putExtra(SupplementPageFragment.FILE_URL, leader.getFileUrl()).putExtra("book_id_key", BOOK)).startCommand(0, 2);
        waitUntil(() -> new File(storedPath(db, leader.getId())).isFile());
        // File id 3, which the held task downloaded, must be present along with the file added
        // late.
        assertTrue(new File(storedPath(db, 3)).isFile());

        // made again, as back from the back stack, the section shows its pages and their files
        remakeView(supplements);
        // The promo page's two rows must survive the rebuilt view.
        assertEquals(2, supplementsPage(supplements, 1).getAdapter().getCount());
    }

    @Test
    public void workDoneOfflineIsSentWhenTheSectionsNextOpenOnline() throws Exception {
        // A second account is used so this test starts from its own server data.
        BookActivity book = openBook("bob@example.com", "bob-pass2");
        final DatabaseHelper db = DatabaseHelper.getInstance(book);
        paragraphAction(book, "b1c1p1", "Study is a habit before it is a skill.", R.id.btn_bookmark);
        waitUntil(() -> db.getBookmarkByHash(BOOK, "b1c1p1").getId() > 0);
        BookDetailsActivity questions = openSection(book, R.id.book_questions);
        // Group 0's question is answered while online; the answer is deleted offline below.
        answer(questionsList(questions), 0, "Reading every morning.");
        questions.finish();

        setOnline(false);
        final BookDetailsActivity comments = openSection(book, R.id.book_comments);
        waitUntil(() -> commentsPage(comments, 0) != null && commentTexts(commentsPage(comments, 0)).size() == 1);
        // Deleting an existing comment offline goes into the offline-delete table, which becomes
        // non-null.
        commentMenuItem(commentsPage(comments, 0), "This helped me a lot.", 1);
        waitUntil(() -> db.getOfflineDeletedComments() != null);
        comments.finish();
        // Offline, this bookmark and the comment below are stored only locally, waiting to be
        // sent.
        paragraphAction(book, "b1c1p2", "Read slowly, and read the same page twice.", R.id.btn_bookmark);
        postComment(book, "b1c1p4", "Think about the first question as you read.", "Written on the train.", R.id.rb_comment_for_all);
        BookDetailsActivity bookmarks = openSection(book, R.id.book_bookmarks);
        final ListView list = (ListView) bookmarks.findViewById(R.id.list_bookmarks);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Deletes the bookmark made online, recording an offline delete for it.
        contextMenuItem(list, "b1c1p1".equals(((Bookmark) list.getAdapter().getItem(0)).getHash()) ? 0 : 1);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        bookmarks.finish();
        questions = openSection(book, R.id.book_questions);
        ExpandableListView answers = questionsList(questions);
        // Answers group 1 offline, then deletes group 0's online answer offline.
        answer(answers, 1, "The short ones.");
        final Dialog answered = openQuestion(answers, 0);
        answered.findViewById(R.id.btn_answer_cancel_or_delete).performClick();
        waitUntil(() -> !answered.isShowing());
        questions.finish();
        // While offline the server still holds only the online bookmark and the one comment.
        assertEquals(1, serverList("/books/1/bookmarks.json").length());
        assertEquals(1, serverList("/books/1/comments.json").length());

        setOnline(true);
        // Opening a section online is expected to send every queue; each offline table reads null
        // once empty.
        openSection(book, R.id.book_contents);
        waitUntil(() -> db.getOfflineBookmarks() == null && db.getOfflineDeletedBookmarks() == null
                && db.getOfflineAnswers() == null && db.getOfflineDeletedAnswers() == null
                && db.getOfflineComments(BOOK) == null && db.getOfflineDeletedComments() == null);
        JSONArray serverBookmarks = serverList("/books/1/bookmarks.json");
        assertEquals(1, serverBookmarks.length());
        // Only the offline bookmark remains, because the online one was deleted offline.
        assertEquals("b1c1p2", serverBookmarks.getJSONObject(0).getJSONObject("bookmark").getString("hash"));
        assertEquals(0, serverAnswers(1).length());
        assertEquals("The short ones.", serverAnswers(2).getJSONObject(0).getJSONObject("user_question").getString("answer"));
        JSONArray serverComments = serverList("/books/1/comments.json");
        // The offline delete removed the old comment and the offline post added the new one,
        // leaving one.
        assertEquals(1, serverComments.length());
        assertEquals("Written on the train.", serverComments.getJSONObject(0).getJSONObject("comment").getString("text"));
    }
}
