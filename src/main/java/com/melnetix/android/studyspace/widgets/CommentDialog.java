/*
 * Lets the user write a comment on one paragraph, choose who can see it, and post it to the server
 * or store it locally. prepareDialog must run once before openDialog, because it creates the
 * helpers and view references that openDialog and the click handlers use. openDialog records the
 * book, the paragraph hash and the chapter, then shows the dialog. The post button sends the text
 * through postComment, and each successful database write ends in commentSaved, which shows a
 * toast and resets the form through closeDialog.
 */
package com.melnetix.android.studyspace.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;

/**
 * Dialog window for writing a comment to a paragraph.
 */

public class CommentDialog extends AlertDialog {
    private RadioGroup commentType;
    /**
     * Holds the chosen Comment visibility constant. It keeps the int default of zero until a radio
     * button changes, and openDialog does not reset it, so the last choice carries over into the
     * next comment.
     */
    private int visibility;
    private String hash;
    private Utils utils;
    private StudySpaceApiProvider provider;
    private DatabaseHelper dbHelper;
    private ExpandableTextView commentToTheText;
    private EditText commentText;
    private String mChapterTitle;
    private int mBookId;

    public CommentDialog(Context context) {
        super(context);
    }

    public CommentDialog(Context context, int theme) {
        super(context, theme);
    }

    public CommentDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Prepare dialog to launch.
     */
    public void prepareDialog() {
        utils = new Utils();
        dbHelper = DatabaseHelper.getInstance(getContext());
        provider = StudySpaceApiProvider.getInstance();

        View commentViewContainer = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.new_comment_layout, null, false);

        commentToTheText = (ExpandableTextView) commentViewContainer.findViewById(R.id.tv_comment_header_text);
        commentText = (EditText) commentViewContainer.findViewById(R.id.et_new_comment_text);
        commentType = (RadioGroup) commentViewContainer.findViewById(R.id.rg_comments_type);
        Button postButton = (Button) commentViewContainer.findViewById(R.id.btn_comment_post);
        Button cancelButton = (Button) commentViewContainer.findViewById(R.id.btn_comment_cancel);
        postButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // Maps each radio button to a Comment visibility constant; any other id leaves the
        // previous value in place.
        commentType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // 0 - for all, 1 - for groups, 2 - private
                switch (checkedId) {
                    case R.id.rb_comment_for_all:
                        visibility = Comment.VISIBILITY_ALL;
                        break;
                    case R.id.rb_comment_for_groups:
                        visibility = Comment.VISIBILITY_GROUP;
                        break;
                    case R.id.rb_comment_mine:
                        visibility = Comment.VISIBILITY_ME;
                        break;
                }
            }
        });

        setView(commentViewContainer, 0, 0, 0, 0);
        // Clearing on every dismissal, including back presses and outside taps, keeps the next
        // openDialog from showing stale text; closeDialog also clears the fields before it
        // dismisses.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                commentText.setText("");
                commentToTheText.resetText("");
            }
        });
    }

    /**
     * Fire Dialog to show.
     * @param bookId - Current book id
     * @param hash - Current paragraph hash.
     * @param text - Text of current paragraph.
     * @param chapterTitle - Current active chapter.
     */
    public void openDialog(int bookId, String hash, String text, String chapterTitle) {
        this.mBookId = bookId;
        this.hash = hash;
        mChapterTitle = chapterTitle;
        // Only the paragraph text is filled in here, because the comment box was already cleared
        // on the last dismissal.
        commentToTheText.setText(text);
        show();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_comment_post:
                    String comment = commentText.getText().toString();
                    // TextUtils.isEmpty rejects only null or zero-length text, so a comment made
                    // only of spaces is still posted.
                    if (!TextUtils.isEmpty(comment)) postComment(comment);
                    else Toast.makeText(getContext(), R.string.empty_comment, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_comment_cancel:
                    dismiss();
                    break;
            }
        }
    };

    private void postComment(final String comment) {
        FlurryAgent.logEvent("Create comment");

        // When offline, the comment goes straight to the database; when online, it is queued as a
        // create request and the reply decides what is stored.
        if (utils.isOnline(getContext())) {
            StudyspaceApp.getRequestQueue().add(provider.createComment(mBookId, hash, visibility, comment,
                    new Response.Listener<Comment>() {
                        @Override
                        public void onResponse(Comment comment) {
                            // The Comment returned by the server is written, not the typed text,
                            // and the dialog closes only if that write reports success.
                            if (dbHelper.updateComment(comment)) commentSaved();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError volleyError) {
                            // A failed request falls back to the same local save as offline mode,
                            // so the comment is kept in either case.
                            saveCommentToDb(comment);
                            // Re-login is attempted only when the server actually replied (a
                            // networkResponse exists, unlike a timeout or no connection) and the
                            // dialog is still on screen.
                            if (volleyError.networkResponse != null && isShowing()) Utils.relogin(getContext(), volleyError);
                        }
                    }));
        } else {
            saveCommentToDb(comment);
        }
    }

    private void saveCommentToDb(String comment) {
        Comment newComment = new Comment();
        newComment.setAuthorId(Integer.valueOf(PreferenceHelper.getUserId()));
        newComment.setText(comment);
        newComment.setParagraphHash(hash);
        newComment.setParagraphText(commentToTheText.getOriginalText());
        newComment.setVisibility(visibility);
        newComment.setBookId(mBookId);
        newComment.setChapterTitle(mChapterTitle);
        // If this write fails, nothing is shown and the dialog stays open with the text intact.
        if (dbHelper.updateComment(newComment)) commentSaved();
    }

    private void commentSaved() {
        Toast.makeText(getContext(), R.string.comment_saved, Toast.LENGTH_SHORT).show();
        closeDialog();
    }

    private void closeDialog() {
        ((RadioButton) commentType.getChildAt(0)).setChecked(true);
        commentText.setText("");
        commentToTheText.resetText("");
        dismiss();
    }
}
