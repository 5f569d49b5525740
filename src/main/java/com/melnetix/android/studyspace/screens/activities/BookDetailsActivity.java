/*
 * Activity that hosts one book fragment and, on its first creation, pushes pending offline changes
 * to the server. onCreate reads the book id and menu index, runs the sync, then adds the fragment
 * matching the index and titles the action bar. Each sync step reads pending rows from
 * DatabaseHelper and queues one Volley request per row; success callbacks write the server's
 * result back to the database, and error callbacks may show a toast or call Utils.relogin.
 * Callbacks can arrive after the activity is gone, so they test isDestroyed or isFinishing before
 * touching the UI.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.collections.BookmarkCollection;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Bookmark;
import com.melnetix.android.studyspace.objects.Comment;
import com.melnetix.android.studyspace.objects.QuestionAnswer;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.BookCommentsFragment;
import com.melnetix.android.studyspace.screens.fragments.BookContentFragment;
import com.melnetix.android.studyspace.screens.fragments.BookFontSettingsFragment;
import com.melnetix.android.studyspace.screens.fragments.BookQuestionsFragment;
import com.melnetix.android.studyspace.screens.fragments.BookSupplementsFragment;
import com.melnetix.android.studyspace.screens.fragments.BookmarksFragment;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

import io.vov.vitamio.utils.Log;

import java.util.List;

/**
 * Shows one section of a book, chosen by the "menuItem" extra. On its first creation it replays
 * offline bookmarks, answers and comments to the server.
 */
public class BookDetailsActivity extends BaseActivity {
    /**
     * Read from the "book_id_key" extra: -1 when extras exist without that key, but the field
     * default 0 when the intent has no extras at all, and 0 passes the -1 test in onCreate.
     */
    private int bookId;
    /**
     * Singleton fetched in onCreate; every sync callback writes its result through it.
     */
    public DatabaseHelper dbHelper;
    public StudySpaceApiProvider studySpaceApiProvider;

    /**
     * Index from the "menuItem" extra, 0 when absent, selecting which fragment onCreate shows.
     */
    private int menuItem;

    /**
     * Set only in onDestroy; the callbacks that show toasts test it because a Volley response can
     * arrive after the activity is destroyed.
     */
    private boolean isDestroyed=false;
    private Utils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used for Progress indicator
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);


        // The window feature above has to be requested before content is set, as Android rejects
        // feature requests once content exists.
        setContentView(R.layout.activity_book_details);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUtils=new Utils();
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        dbHelper = DatabaseHelper.getInstance(this);

        if (getIntent() != null && getIntent().getExtras() != null) {
            bookId = getIntent().getIntExtra("book_id_key", -1);
            menuItem = getIntent().getIntExtra("menuItem", 0);
        }

        // Runs on first creation only: after a configuration change the first creation's requests
        // may still be under way, and a second run would post the same items again.
        if (savedInstanceState == null) {
            syncOfflineData();
        }

        // On recreation the FragmentManager restores the fragment already in the container, so a
        // new fragment is built only on first creation.
        if (savedInstanceState == null && bookId != -1) {
            Fragment mFragment = null;
            // Example: menuItem 3 shows the comments fragment titled from R.string.comments. Case
            // 5 runs on into default, which only breaks; an index outside 0 to 5 leaves mFragment
            // null.
            switch (menuItem) {
                case 0:
                    mFragment = BookContentFragment.newInstance(bookId);
                    setActionBarTitle(getString(R.string.table_of_content));
                    break;
                case 1:
                    mFragment = BookmarksFragment.newInstance(bookId);
                    setActionBarTitle(getString(R.string.bookmarks));
                    break;
                case 2:
                    mFragment = BookQuestionsFragment.newInstance(bookId);
                    setActionBarTitle(getString(R.string.book_question_title));
                    break;
                case 3:
                    mFragment = BookCommentsFragment.newInstance(bookId);
                    setActionBarTitle(getString(R.string.comments));
                    break;
                case 4:
                    mFragment = BookFontSettingsFragment.newInstance();
                    setActionBarTitle(getString(R.string.book_font_size));
                    break;
                case 5:
                    mFragment = BookSupplementsFragment.newInstance(bookId);
                    setActionBarTitle(getString(R.string.book_supplements));

                default:
                    break;
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, mFragment)
                    .commit();
        }
    }

    /**
     * Lowercases the whole title, then capitalises its first character, so "TABLE OF CONTENT"
     * becomes "Table of content". The title must be non-empty, since charAt(0) throws on an empty
     * string.
     */
    private void setActionBarTitle(String text_title) {
        String text = text_title.toLowerCase();
        String upperString =String.valueOf(text.charAt(0)).toUpperCase() + text.substring(1);
        getSupportActionBar().setTitle(upperString);
    }

///////////////// Sync ////////////////
    private void syncOfflineData(){
        // Nothing is synced offline; pending items wait in the database until an online first
        // creation.
        if(mUtils.isOnline(BookDetailsActivity.this)){
            // These steps only queue requests, so the responses return in no fixed order and
            // possibly after onCreate has finished.
            syncBookmarks();
            syncQuestionAnswers();
            syncComments();
        }
    }
////////////////////////   Bookmarks   ////////////////////////////
    private void syncBookmarks() {

        BookmarkCollection offlineBookmarks = dbHelper.getOfflineBookmarks();

        if (offlineBookmarks != null) {
            publishBookmarks(offlineBookmarks);
        }

        List<Bookmark> deletedBookmarks = dbHelper.getOfflineDeletedBookmarks();
        if (deletedBookmarks != null) {
            for (Bookmark bookmark:deletedBookmarks) {
                // Each offline-deleted bookmark is sent with its own book as the unit id.
                deleteBookmark(bookmark.getBookId(), bookmark.getHash());
            }
        }
    }

    private void publishBookmarks(BookmarkCollection bookmarks) {
        for (Bookmark bookmark : bookmarks.getBookmarks()) {
            postBookmark(bookmark);
        }
    }

    /**
     * No online check of its own; it relies on syncOfflineData. On success the server's bookmark
     * goes to updateBookmark; an error with an HTTP response triggers relogin, while one without a
     * response, such as a timeout, writes nothing, leaving the local row as it was.
     */
    private void postBookmark(Bookmark bookmark) {
            final Request<?> stringRequest = studySpaceApiProvider.postBookmark(
                    bookmark,
                    new Response.Listener<Bookmark>() {
                        @Override
                        public void onResponse(Bookmark res) {
                            dbHelper.updateBookmark(res);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if(!isFinishing()){
                                if(volleyError.networkResponse!=null){
                                    Utils.relogin(BookDetailsActivity.this, volleyError);
                                }
                            }
                        }
                    });

            StudyspaceApp.getRequestQueue().add(stringRequest);
    }

    /**
     * The local row is removed by hash only after the server confirms; toasts appear only while
     * the activity still exists.
     */
    private void deleteBookmark(final int unitId, final String hash) {
        if(mUtils.isOnline(BookDetailsActivity.this)){
            final Request<?> stringRequest = studySpaceApiProvider.deleteBookmark(unitId,hash,
                    new Response.Listener<Bookmark>() {
                        @Override
                        public void onResponse(Bookmark res) {
                            dbHelper.deleteBookmark(hash, true);

                            if (!isDestroyed) {
                                Toast.makeText(BookDetailsActivity.this, "Deleted ", Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isDestroyed) {
                                Toast.makeText(BookDetailsActivity.this, "Delete error", Toast.LENGTH_LONG).show();
                                if(error.networkResponse != null) {
                                    Utils.relogin(BookDetailsActivity.this, error);
                                }
                            }
                        }
                    });
            StudyspaceApp.getRequestQueue().add(stringRequest);
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so any callback arriving later already sees it.
        isDestroyed=true;
        super.onDestroy();
    }

//////////////////////// Questions/Answers //////////////
    //Search for offline answers for all questions.
    private void syncQuestionAnswers() {
        // New answers are queued before deletions, but both go out together, so the server may
        // handle them in either order.
        List<QuestionAnswer> offlineAnswers = dbHelper.getOfflineAnswers();
        if (offlineAnswers != null) {
            for (QuestionAnswer answer : offlineAnswers) {
                createAnswer(answer);
            }
        }

        List<QuestionAnswer> deletedAnswers = dbHelper.getOfflineDeletedAnswers();
        if (deletedAnswers != null) {
            for (QuestionAnswer answer : deletedAnswers) {
                deleteAnswer(answer.getId(), answer.getQuestionId());
            }
        }
    }

    /**
     * No online check of its own; it relies on syncOfflineData. The listener expects response[0]
     * to be a status and response[1] the new answer id.
     */
    private void createAnswer(final QuestionAnswer answer) {
        FlurryAgent.logEvent("Questions - send answer");
        final Request<?> stringRequest = studySpaceApiProvider.createBookAnswer(
                answer.getBookId(),
                answer.getQuestionId(),
                answer.getAnswer(),
                new Response.Listener<String[]>() {
                    @Override
                    public void onResponse(String[] response) {
                        // Response with Status and answer Id.
                        if (response[0].equals("ok")) {
                            // On "ok" a fresh answer carries the server id, the question id, the
                            // user id from preferences and the same text into updateAnswer; a
                            // non-numeric id or user id throws from Integer.valueOf.
                            QuestionAnswer newAnswer = new QuestionAnswer();
                            newAnswer.setId(Integer.valueOf(response[1]));
                            newAnswer.setQuestionId(answer.getQuestionId());
                            newAnswer.setUserId(Integer.valueOf(PreferenceHelper.getUserId()));
                            newAnswer.setAnswer(answer.getAnswer());

                            dbHelper.updateAnswer(newAnswer, answer.getQuestionId(), answer.getBookId(), null);

                        } else {
                            if(!isDestroyed) {
                                Toast.makeText(BookDetailsActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isDestroyed) {
                            // Unlike the other error listeners, this one calls relogin only for an
                            // UNAUTHORIZED status and shows a toast for every other failure.
                            if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                Utils.relogin(BookDetailsActivity.this, error);
                            }
                            else {
                                Toast.makeText(BookDetailsActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

        StudyspaceApp.getRequestQueue().add(stringRequest);
    }

    private void deleteAnswer(final int answerId, final int questionId) {
        FlurryAgent.logEvent("Questions - delete answer");
        if (mUtils.isOnline(BookDetailsActivity.this)) {
            final Request<?> stringRequest = studySpaceApiProvider.deleteBookAnswer(
                    answerId,
                    new Response.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean answerStatus) {
                            // The local answer is removed by question id only when the server
                            // reports true; a false response leaves the database unchanged and
                            // shows nothing.
                            if (answerStatus) {
                                if (!isDestroyed) {
                                    Toast.makeText(BookDetailsActivity.this, getString(R.string.answer_deleted), Toast.LENGTH_SHORT).show();
                                }
                                dbHelper.removeAnswer(questionId, true);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isDestroyed) {
                                Toast.makeText(BookDetailsActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                                if (error.networkResponse != null) {
                                    Utils.relogin(BookDetailsActivity.this, error);
                                }
                            }
                        }
                    });

            StudyspaceApp.getRequestQueue().add(stringRequest);
        }
    }

    //////////////////////////// Comments ///////////////////////
    private void syncComments(){
        // Only this book's pending comments are read and each is posted under the activity's
        // bookId, while pending deletions are read for every book.
        List<Comment> offlineComments=dbHelper.getOfflineComments(bookId);
        if(offlineComments!=null){
            for(Comment comment : offlineComments){
                postComment(comment);
            }
        }

        List<Comment> offlineDeletedComments = dbHelper.getOfflineDeletedComments();
        if (offlineDeletedComments != null) {
            for (Comment comment : offlineDeletedComments) {
                deleteComment(comment);
            }
        }
    }

    private void postComment(final Comment comment){
        FlurryAgent.logEvent("Create comment");
        if(mUtils.isOnline(this)){
            final Request<?> stringRequest = studySpaceApiProvider.createComment(
                    bookId,
                    comment.getParagraphHash(),
                    comment.getVisibility(),
                    comment.getText(),
                    new Response.Listener<Comment>() {
                        @Override
                        public void onResponse(Comment postedComment) {
                            // Copies the local row id onto the server's comment so updateComment
                            // receives both the server data and the row it belongs to.
                            postedComment.setRowId(comment.getRowId());
                            dbHelper.updateComment(postedComment);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.d("error PostComment()",volleyError.getMessage());
                            if(!isFinishing()){
                                if(volleyError.networkResponse!=null){
                                    Utils.relogin(BookDetailsActivity.this, volleyError);
                                }
                            }
                        }
                    });

            StudyspaceApp.getRequestQueue().add(stringRequest);
        }
    }

    private void deleteComment(final Comment comment) {
        FlurryAgent.logEvent("Delete comment");
        if (mUtils.isOnline(BookDetailsActivity.this)) {
            final Request<?> stringRequest = studySpaceApiProvider.deleteComment(
                    comment.getId(),
                    new Response.Listener<Comment>() {
                        @Override
                        public void onResponse(Comment response) {
                            // Removes the local comment by both server id and row id once the
                            // server answers.
                            dbHelper.removeCommentById(comment.getId(), comment.getRowId(), true, null);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.d("error deleteComment()", volleyError.getMessage());
                            if (!isFinishing()) {
                                if (volleyError.networkResponse != null) {
                                    Utils.relogin(BookDetailsActivity.this, volleyError);
                                }
                            }
                        }
                    });

            StudyspaceApp.getRequestQueue().add(stringRequest);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean value=true;
        // action_settings is consumed with nothing done and returns true; Home goes back and then
        // still takes the superclass's return value.
        switch (item.getItemId()) {
            case R.id.action_settings:
                break;
            case android.R.id.home:
                onBackPressed();
                value=super.onOptionsItemSelected(item);
                break;
            default:
                value=super.onOptionsItemSelected(item);
        }
        return value;
    }

}
