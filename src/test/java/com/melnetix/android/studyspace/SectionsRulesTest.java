/*
 * Runs the book sections under Robolectric against the test server, always signed in as one of the
 * fixture users. Each test either seeds rows through DatabaseHelper and the BookXxxTable classes,
 * or drives the screens through helpers shared with SectionsJobsTest. It then opens
 * BookDetailsActivity on a menu index and polls the adapters or the offline queues with waitUntil
 * until background requests have settled. The offline tests depend on call order: switch offline,
 * act, finish the section, go back online, then open a section so the queued work is sent.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.melnetix.android.studyspace.collections.BookmarkCollection;
import com.melnetix.android.studyspace.collections.ChapterCollection;
import com.melnetix.android.studyspace.database.BookBookmarksTable;
import com.melnetix.android.studyspace.database.BookChaptersTable;
import com.melnetix.android.studyspace.database.BookCommentsTable;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.objects.Bookmark;
import com.melnetix.android.studyspace.objects.Chapter;
import com.melnetix.android.studyspace.objects.Comment;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.BookActivity;
import com.melnetix.android.studyspace.screens.activities.BookDetailsActivity;
import com.melnetix.android.studyspace.screens.activities.EditCommentActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.melnetix.android.studyspace.SectionsJobsTest.BOOK;
import static com.melnetix.android.studyspace.SectionsJobsTest.answer;
import static com.melnetix.android.studyspace.SectionsJobsTest.clickRow;
import static com.melnetix.android.studyspace.SectionsJobsTest.commentMenuItem;
import static com.melnetix.android.studyspace.SectionsJobsTest.commentTexts;
import static com.melnetix.android.studyspace.SectionsJobsTest.commentsPage;
import static com.melnetix.android.studyspace.SectionsJobsTest.openBook;
import static com.melnetix.android.studyspace.SectionsJobsTest.openQuestion;
import static com.melnetix.android.studyspace.SectionsJobsTest.openSection;
import static com.melnetix.android.studyspace.SectionsJobsTest.postComment;
import static com.melnetix.android.studyspace.SectionsJobsTest.questionsList;
import static com.melnetix.android.studyspace.SectionsJobsTest.serverAnswers;
import static com.melnetix.android.studyspace.SectionsJobsTest.serverList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the reader's sections rest on: the offline flags and their replay, the comment tabs'
 * filtering and the grouping of the table of contents.
 */
public class SectionsRulesTest extends AppTestCase {

    /** BookDetailsActivity with the extras the reader's menu sends. */
    private static BookDetailsActivity section(Activity from, int bookId, int menuItem) throws InterruptedException {
        // setup() takes the activity through create, start and resume. In these tests menuItem 0
        // opens the contents and 3 opens the comments.
        BookDetailsActivity section = Robolectric.buildActivity(BookDetailsActivity.class, new Intent(from, BookDetailsActivity.class)
                .putExtra("book_id_key", bookId).putExtra("menuItem", menuItem)).setup().get();
        // Lets the section's first loads finish so callers can read its lists straight away.
        SectionsJobsTest.settle();
        return section;
    }

    @Test
    public void anAnswerDeletedOfflineIsDeletedOnTheServerAndOnlyItsOwnRowGoesLocally() throws Exception {
        BookActivity book = openBook("bob@example.com", "bob-pass2");
        final DatabaseHelper db = DatabaseHelper.getInstance(book);
        BookDetailsActivity questions = openSection(book, R.id.book_questions);
        ExpandableListView list = questionsList(questions);
        // Row 1 (question 2) is answered first so its server answer gets id 1, the same as
        // question 1's id. That clash lets the end of the test show that the local delete removed
        // only question 2's answer.
        answer(list, 1, "The one in the margin.");
        answer(list, 0, "Reading every morning.");
        // The answer to question 2 has id 1, the id of the other question.
        assertEquals(1, serverAnswers(2).getJSONObject(0).getJSONObject("user_question").getInt("id"));

        // Offline, the delete button clears the answer locally at once and queues exactly one
        // deletion to send later.
        setOnline(false);
        final Dialog dialog = openQuestion(list, 1);
        dialog.findViewById(R.id.btn_answer_cancel_or_delete).performClick();
        waitUntil(() -> !dialog.isShowing());
        assertNull(db.getQuestion(2).getAnswer());
        assertEquals(1, db.getOfflineDeletedAnswers().size());
        // The section is closed before going online. Opening another section afterwards is what
        // the test relies on to send the queue.
        questions.finish();

        setOnline(true);
        openSection(book, R.id.book_contents);
        // The queue reads back as null, not as an empty list, once everything has been sent.
        waitUntil(() -> db.getOfflineDeletedAnswers() == null);
        // Question 2's answer is gone on the server, while question 1 keeps its one answer both
        // locally and on the server.
        assertEquals(0, serverAnswers(2).length());
        assertEquals("Reading every morning.", db.getQuestion(1).getAnswer().getAnswer());
        assertEquals(1, serverAnswers(1).length());
    }

    @Test
    public void commentsMadeOfflineAreSentOnceWithTheirLastTextAndOnesDroppedOfflineAreNotSent() throws Exception {
        BookActivity book = openBook("bob@example.com", "bob-pass2");
        final DatabaseHelper db = DatabaseHelper.getInstance(book);
        setOnline(false);
        // Arguments are the paragraph hash, the paragraph text, the comment text and the
        // visibility radio button.
        postComment(book, "b1c1p1", "Study is a habit before it is a skill.", "First draft.", R.id.rb_comment_for_all);
        postComment(book, "b1c1p3", "Watch the introduction before the first meeting.", "Not worth sending.", R.id.rb_comment_for_all);
        final BookDetailsActivity comments = openSection(book, R.id.book_comments);
        // Three rows: the two made offline plus the comment the server already had.
        waitUntil(() -> commentsPage(comments, 0) != null && commentTexts(commentsPage(comments, 0)).size() == 3);

        // Menu item 0 edits the comment. Item 1, further down, deletes it.
        commentMenuItem(commentsPage(comments, 0), "First draft.", 0);
        EditCommentActivity edit = next(comments, EditCommentActivity.class);
        ((EditText) edit.findViewById(R.id.et_new_comment_text)).setText("Edited on the train.");
        edit.findViewById(R.id.btn_comment_post).performClick();
        waitUntil(() -> commentTexts(commentsPage(comments, 0)).contains("Edited on the train."));
        commentMenuItem(commentsPage(comments, 0), "Not worth sending.", 1);
        waitUntil(() -> commentTexts(commentsPage(comments, 0)).size() == 2);
        // A comment that only ever existed offline leaves nothing in the deletion queue when it is
        // dropped.
        assertNull(db.getOfflineDeletedComments());
        comments.finish();

        setOnline(true);
        // A section turned while its first replies are still due sends nothing again.
        StudyspaceApp.getRequestQueue().stop();
        Robolectric.buildActivity(BookDetailsActivity.class, new Intent(book, BookDetailsActivity.class)
                .putExtra("book_id_key", BOOK).putExtra("menuItem", 0)).setup().recreate();
        StudyspaceApp.getRequestQueue().start();
        // Both section instances have run by now, so the server list below would show any comment
        // posted twice.
        waitUntil(() -> db.getOfflineComments(BOOK) == null);
        JSONArray server = serverList("/books/1/comments.json");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < server.length(); i++) texts.add(server.getJSONObject(i).getJSONObject("comment").getString("text"));
        Collections.sort(texts);
        // Exactly the edited text and the comment that was already there. The first draft was
        // replaced, the dropped comment was never sent and nothing was duplicated.
        assertEquals(Arrays.asList("Edited on the train.", "This helped me a lot."), texts);
        List<String> stored = new ArrayList<>();
        for (Comment comment : BookCommentsTable.getComments(db.getWritableDatabase(), BOOK).getComments()) {
            // Every local row carries a server id above 0, so the offline rows with id 0 were
            // replaced rather than kept alongside.
            assertTrue(comment.getId() > 0);
            stored.add(comment.getText());
        }
        Collections.sort(stored);
        assertEquals(Arrays.asList("Edited on the train.", "This helped me a lot."), stored);
        // One stored through createOfflineComment is listed with them.
        db.createOfflineComment(comment(0, 2, 0, 1, "Why we study", "Written offline."));
        assertEquals(3, BookCommentsTable.getComments(db.getWritableDatabase(), BOOK).getComments().size());
    }

    /**
     * Always book BOOK and user 2, with the same paragraph text. The id decides whether the row
     * counts as offline (0) or as the server's copy.
     */
    private static Bookmark bookmark(int id, String hash) {
        Bookmark bookmark = new Bookmark();
        bookmark.setId(id);
        bookmark.setBookId(BOOK);
        bookmark.setUserId(2);
        bookmark.setHash(hash);
        bookmark.setText("Study is a habit before it is a skill.");
        bookmark.setCreatedAt("2024-03-01T10:00:00.000Z");
        return bookmark;
    }

    @Test
    public void bookmarkFlagsKeepOfflineWorkUntilTheServerHasIt() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(login("bob@example.com", "bob-pass2"));
        SQLiteDatabase sql = db.getWritableDatabase();

        // Id 0, so the row is listed among the offline bookmarks.
        db.updateBookmark(bookmark(0, "b1c1p1"));
        assertEquals(1, db.getOfflineBookmarks().getBookmarks().size());
        // The server's copy takes the offline row over instead of adding one.
        db.updateBookmark(bookmark(7, "b1c1p1"));
        // Same hash with a server id: the offline set reads null and the one remaining row has id
        // 7.
        assertNull(db.getOfflineBookmarks());
        assertEquals(1, BookBookmarksTable.getBookmarks(sql, BOOK).getBookmarks().size());
        assertEquals(7, BookBookmarksTable.getBookmarks(sql, BOOK).getBookmarks().get(0).getId());

        // With false, the row goes locally and its hash is queued as an offline deletion. Looked
        // up by hash, it is no longer found.
        db.deleteBookmark("b1c1p1", false);
        assertNull(BookBookmarksTable.getBookmarks(sql, BOOK));
        assertNull(db.getBookmarkByHash(BOOK, "b1c1p1"));
        assertEquals("b1c1p1", db.getOfflineDeletedBookmarks().get(0).getHash());
        // A refresh from the server keeps the deletion that is still to be sent.
        BookBookmarksTable.updateBookmarks(sql, new BookmarkCollection(), BOOK);
        assertEquals("b1c1p1", db.getOfflineDeletedBookmarks().get(0).getHash());
        // With true, the queued deletion is dropped and the queue reads back as null.
        db.deleteBookmark("b1c1p1", true);
        assertNull(db.getOfflineDeletedBookmarks());
    }

    /**
     * In the tab test, visibility 0, 1 and 2 land on comment pages 0, 1 and 2. Every comment sits
     * on the same paragraph hash.
     */
    private static Comment comment(int id, int author, int visibility, int chapterId, String chapter, String text) {
        Comment comment = new Comment();
        comment.setId(id);
        comment.setBookId(BOOK);
        comment.setAuthorId(author);
        comment.setVisibility(visibility);
        comment.setChapterId(chapterId);
        comment.setChapterTitle(chapter);
        comment.setParagraphHash("b1c1p1");
        comment.setParagraphText("Study is a habit before it is a skill.");
        comment.setText(text);
        comment.setCreatedAt("2024-03-01T10:00:00.000Z");
        return comment;
    }

    @Test
    public void commentTabsFilterByVisibilityAndPersonalShowsOnlyTheUsersOwn() throws Exception {
        Activity main = login("bob@example.com", "bob-pass2");
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        // Four comments are stored directly. 103 is personal but written by author 3, so it must
        // not reach the personal tab of the signed-in user.
        db.updateComment(comment(101, 2, 1, 2, "Keeping notes", "For my group."));
        db.updateComment(comment(102, 2, 2, 1, "Why we study", "Only for me."));
        db.updateComment(comment(103, 3, 2, 1, "Why we study", "Carol's own."));
        db.updateComment(comment(104, 1, 0, 2, "Keeping notes", "For everyone, from Alice."));

        final BookDetailsActivity comments = section(main, BOOK, 3);
        // Page 2 must exist and page 0 must show the server's own comment plus 104 before anything
        // is read.
        waitUntil(() -> commentsPage(comments, 2) != null && commentTexts(commentsPage(comments, 0)).size() == 2);
        ExpandableListView all = commentsPage(comments, 0);
        ExpandableListAdapter adapter = all.getExpandableListAdapter();
        // Groups are chapter titles; chapter 1's group is expected before chapter 2's.
        assertEquals(Arrays.asList("Why we study", "Keeping notes"), Arrays.asList(adapter.getGroup(0), adapter.getGroup(1)));
        assertEquals(Arrays.asList("This helped me a lot.", "For everyone, from Alice."), commentTexts(all));
        assertEquals(Collections.singletonList("For my group."), commentTexts(commentsPage(comments, 1)));
        assertEquals(Collections.singletonList("Only for me."), commentTexts(commentsPage(comments, 2)));
        // Only the author's own comments can be edited.
        assertEquals(View.VISIBLE, adapter.getChildView(0, 0, false, null, all).findViewById(R.id.b_book_comment_edit).getVisibility());
        assertEquals(View.GONE, adapter.getChildView(1, 0, false, null, all).findViewById(R.id.b_book_comment_edit).getVisibility());
        // A row shown again for a comment whose author has no picture drops the avatar it showed.
        View row = adapter.getChildView(0, 0, false, null, all);
        // The row is measured and laid out at a fixed 480 pixel width so the avatar loader has a
        // size to load into.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());
        waitForBackgroundWork();
        ImageView avatar = (ImageView) row.findViewById(R.id.book_comment_user_avatar);
        Drawable shown = avatar.getDrawable();
        // Passing the same row as the convertView reuses it for comment 104. The avatar drawable
        // must then be replaced, not left from the previous author.
        adapter.getChildView(1, 0, false, row, all);
        assertNotSame(shown, avatar.getDrawable());

        // A delete the server refuses after the section has closed its comments leaves it be.
        StudyspaceApp.getRequestQueue().stop();
        // The delete request stays queued because the queue is stopped. The comments fragment is
        // then removed with commitNow before the queue restarts, so the reply arrives with no
        // fragment to update.
        commentMenuItem(commentsPage(comments, 2), "Only for me.", 1);
        comments.getSupportFragmentManager().beginTransaction()
                .remove(comments.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        StudyspaceApp.getRequestQueue().start();
        // There is no assertion: the test passes if handling the late reply throws nothing.
        waitForBackgroundWork();
    }

    private static Chapter chapter(String id, int index, int level, String title, boolean questions) {
        Chapter chapter = new Chapter();
        chapter.setId(id);
        chapter.setIndex(index);
        chapter.setLevel(level);
        chapter.setTitle(title);
        // One paragraph whose data-id is the chapter id followed by p1, in the same shape as the
        // hashes used elsewhere.
        chapter.setChapterText("<p data-id=\"" + id + "p1\">" + title + "</p>");
        chapter.setHasQuestions(questions);
        return chapter;
    }

    @Test
    public void contentsPutDeeperChaptersUnderTheLastTopOneAndReturnTheChaptersOwnIndex() throws Exception {
        Activity main = login("alice@example.com", "alice-pass1");
        ChapterCollection chapters = new ChapterCollection();
        // Level 0 marks a part. x0 sits at level 1 before any part, so it is left out of the
        // groups. x3 at level 2 is listed flat next to x2 under Part one.
        chapters.setChapters(Arrays.asList(
                chapter("x0", 0, 1, "Before any part", false),
                chapter("x1", 1, 0, "Part one", false),
                chapter("x2", 2, 1, "One, first", true),
                chapter("x3", 3, 2, "One, first, detail", false),
                chapter("x4", 4, 0, "Part two", false),
                chapter("x5", 5, 0, "Part three", false),
                chapter("x6", 6, 1, "Three, first", false)));
        // Stored under book 9, so the section opened below shows these chapters and not BOOK's.
        BookChaptersTable.updateBookChapters(DatabaseHelper.getInstance(main).getWritableDatabase(), chapters, 9);

        BookDetailsActivity contents = section(main, 9, 0);
        final ExpandableListView list = (ExpandableListView) contents.findViewById(R.id.elv_book_content);
        waitUntil(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) groups.add(((Chapter) adapter.getGroup(g)).getTitle());
        assertEquals(Arrays.asList("Part one", "Part two", "Part three"), groups);
        assertEquals(Arrays.asList("One, first", "One, first, detail"), Arrays.asList(
                ((Chapter) adapter.getChild(0, 0)).getTitle(), ((Chapter) adapter.getChild(0, 1)).getTitle()));
        assertEquals(0, adapter.getChildrenCount(1));
        // Part two has no children; Part three has only x6.
        assertEquals(1, adapter.getChildrenCount(2));
        // A sub-chapter with questions marks its part.
        assertTrue(((Chapter) adapter.getGroup(0)).isHasQuestions());
        assertEquals(View.GONE, adapter.getGroupView(2, false, null, list).findViewById(R.id.iv_header_question).getVisibility());

        clickRow(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
        // Clicking group 1 (Part two) returns 4, the chapter's own index, and not the group
        // position 1.
        assertEquals(4, shadowOf(contents).getResultIntent().getIntExtra("chapterIndex", -1));
    }
}
