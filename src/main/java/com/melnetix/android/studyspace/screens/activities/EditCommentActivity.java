/*
 * Lets the user change a comment's text and visibility. onCreate copies the comment's ids and
 * paragraph data from the intent extras into fields and fills the form. onClick later reads those
 * fields to choose between a database-only update keyed by rowId and a Volley request whose reply
 * is then written to the same row. Both paths end in commentSaved, which runs only after the
 * database write reports success.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Comment;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.BookCommentsFragment;
import com.melnetix.android.studyspace.screens.fragments.CommentsPageFragment;
import com.melnetix.android.studyspace.widgets.ExpandableTextView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Edits the text and visibility of the user's own comment, passed in the CommentsPageFragment
 * extras. A comment already on the server is changed there first; one not yet sent is changed
 * locally and posted later. Saving broadcasts BookCommentsFragment.BROADCAST_UPDATE_COMMENTS.
 */
public class EditCommentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 0 means the comment has no server id yet; onClick then writes it only to the database and
     * never calls the server.
     */
    private int commentId;
    /**
     * Local database row; it is set on every Comment passed to updateComment, so both branches
     * overwrite the same row.
     */
    private int rowId;
    private int bookId;
    private String hash;
    private String paragraphText;
    private String chapterTitle;

    private EditText commentText;
    private RadioGroup commentType;
    private DatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_comment_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dbHelper = DatabaseHelper.getInstance(this);

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 for an absent key, so an intent without a comment id takes the
        // local-only branch.
        commentId = extras.getInt(CommentsPageFragment.COMMENT_ID_KEY);
        rowId = extras.getInt(CommentsPageFragment.COMMENT_DB_ROW_ID_KEY);
        bookId = extras.getInt("book_id_key");
        hash = extras.getString(CommentsPageFragment.COMMENT_HEADER_HASH_KEY);
        paragraphText = extras.getString(CommentsPageFragment.COMMENT_HEADER_TEXT_KEY);
        chapterTitle = extras.getString(CommentsPageFragment.COMMENT_CHAPTER_TITLE_KEY);

        ((ExpandableTextView) findViewById(R.id.tv_comment_header_text)).setText(paragraphText);
        commentText = (EditText) findViewById(R.id.et_new_comment_text);
        commentText.setText(extras.getString(CommentsPageFragment.COMMENT_TEXT_KEY));
        // The visibility extra is used directly as a child index, e.g. 2 checks the third button,
        // so it must be below the group's child count.
        commentType = (RadioGroup) findViewById(R.id.rg_comments_type);
        // The buttons are in visibility order: all, groups, personal.
        ((RadioButton) commentType.getChildAt(extras.getInt(CommentsPageFragment.COMMENT_VISIBILITY_KEY))).setChecked(true);

        Button saveButton = (Button) findViewById(R.id.btn_comment_post);
        // The post button of new_comment_layout is relabelled; its click still goes to onClick.
        saveButton.setText(R.string.btn_save);
        saveButton.setOnClickListener(this);
        findViewById(R.id.btn_comment_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_comment_cancel) {
            finish();
            return;
        }
        String text = commentText.getText().toString();
        // Only a zero-length text is refused; text made only of spaces passes and is saved.
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.empty_comment, Toast.LENGTH_SHORT).show();
            return;
        }
        // The reverse of the mapping in onCreate: the checked button's position among the group's
        // children, e.g. the second button gives 1.
        int visibility = commentType.indexOfChild(findViewById(commentType.getCheckedRadioButtonId()));
        Utils utils = new Utils();

        if (commentId == 0) {
            Comment comment = new Comment();
            comment.setRowId(rowId);
            comment.setBookId(bookId);
            comment.setAuthorId(Integer.valueOf(PreferenceHelper.getUserId()));
            comment.setText(text);
            comment.setVisibility(visibility);
            comment.setParagraphHash(hash);
            comment.setParagraphText(paragraphText);
            comment.setChapterTitle(chapterTitle);
            // When updateComment returns false the screen stays open with no message, so the user
            // can press Save again.
            if (dbHelper.updateComment(comment)) commentSaved();
        } else if (utils.isOnline(this)) {
            StudyspaceApp.getRequestQueue().add(StudySpaceApiProvider.getInstance().updateComment(commentId, visibility, text,
                    new Response.Listener<Comment>() {
                        @Override
                        public void onResponse(Comment comment) {
                            // The reply is stamped with this screen's row id so the database
                            // update targets the row the edit started from.
                            comment.setRowId(rowId);
                            if (dbHelper.updateComment(comment)) commentSaved();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // A reply can arrive after the user has left; no toast or relogin is
                            // started for a finishing activity.
                            if (isFinishing()) return;
                            Toast.makeText(EditCommentActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                            // Utils.relogin is called only when the server sent an HTTP response;
                            // a timeout or lost connection just shows the toast.
                            if (volleyError.networkResponse != null) Utils.relogin(EditCommentActivity.this, volleyError);
                        }
                    }));
        } else {
            // A comment that has a server id is never edited offline: nothing is written and the
            // form stays open.
            utils.showErrorDialog(this, getString(R.string.error_available_online_only));
        }
    }

    /**
     * Single success exit of both branches; the broadcast tells receivers of
     * BROADCAST_UPDATE_COMMENTS about the change before this screen closes.
     */
    private void commentSaved() {
        Toast.makeText(this, R.string.comment_saved, Toast.LENGTH_SHORT).show();
        sendBroadcast(new Intent(BookCommentsFragment.BROADCAST_UPDATE_COMMENTS));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the editor without saving, like the cancel button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
