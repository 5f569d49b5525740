/*
 * Keeps the signed-in user's book comments in SQLite, including comments written or deleted while
 * offline. Server results go through updateComments, which upserts each comment, matching by local
 * row id when the Comment carries one and otherwise by comment_id; an empty result deletes the
 * book's comments for that user. Rows created offline have comment_id 0 and are read with
 * getOfflineComments. Deleting an uploaded comment offline sets is_deleted to 1, which getComments
 * hides and getOfflineDeletedComments returns. Rows read back carry their _id as the Comment's row
 * id, which later updates and removals use to reach rows that have no comment_id yet.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.melnetix.android.studyspace.collections.CommentCollection;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines and manages the "book_comments" table.
 */
public final class BookCommentsTable implements BaseColumns, DatabaseConstants {

    /**
     * SQL statement to create the "book_comments" table.
     */
    public static final String DATABASE_CREATE_BOOK_COMMENTS = "CREATE TABLE book_comments (_id INTEGER PRIMARY KEY AUTOINCREMENT, comment_id INTEGER, book_id INTEGER, author_id INTEGER, uid INTEGER, chapter_id INTEGER, chapter_title TEXT, pagargaph_text TEXT, author_name TEXT, link_to_avatar TEXT, text TEXT, visibility INTEGER, is_deleted INTEGER, created_at TEXT, hash TEXT);";

    // Non-public constants.
    private static final String KEY_COMMENT_ID = "comment_id";
    private static final String KEY_AUTHOR_ID = "author_id";
    private static final String KEY_CHAPTER_ID = "chapter_id";
    private static final String KEY_CHAPTER_TITLE = "chapter_title";
    /**
     * The spelling must match the column name in the CREATE statement exactly.
     */
    private static final String KEY_PARAGRAPH_TEXT = "pagargaph_text";
    private static final String KEY_AUTHOR_FULLNAME = "author_name";
    private static final String KEY_VISIBILITY = "visibility";
    private static final String KEY_PARAGRAPH_HASH = "hash";

    /**
     * bookId is used only when the collection is null or empty; with a non-empty collection,
     * existing rows missing from it are not removed.
     */
    public static boolean updateComments(SQLiteDatabase db, CommentCollection comments, int bookId) {
        boolean isUpdated = false;

        if (comments != null && comments.getComments().size() > 0) {

            for (Comment comment : comments.getComments()) {
                // True when at least one comment was written.
                if (updateComment(db, comment)) {
                    isUpdated = true;
                }
            }

        } else {
            // Comment collection is empty, remove all comments by book_id
            isUpdated = removeCommentsByBookId(db, bookId);
        }

        return isUpdated;
    }

    public static boolean updateComment(SQLiteDatabase db, Comment comment) {
        boolean isUpdated = true;
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_COMMENT_ID, comment.getId());
        initialValues.put("book_id", comment.getBookId());
        initialValues.put(KEY_AUTHOR_ID, comment.getAuthorId());
        initialValues.put(KEY_CHAPTER_ID, comment.getChapterId());

        // Chapter title, paragraph text and hash are put only when non-empty, so an update keeps
        // the stored values instead of blanking them, and an insert leaves those columns null.
        if (!TextUtils.isEmpty(comment.getChapterTitle())) {
            initialValues.put(KEY_CHAPTER_TITLE, comment.getChapterTitle());
        }

        if (!TextUtils.isEmpty(comment.getParagraphText())) {
            initialValues.put(KEY_PARAGRAPH_TEXT, comment.getParagraphText());
        }

        initialValues.put(KEY_AUTHOR_FULLNAME, comment.getAuthorFullName());
        initialValues.put("link_to_avatar", comment.getImagePath());
        initialValues.put("text", comment.getText());
        initialValues.put(KEY_VISIBILITY, comment.getVisibility());
        initialValues.put("created_at", comment.getCreatedAt());

        if (!TextUtils.isEmpty(comment.getParagraphHash())) {
            initialValues.put(KEY_PARAGRAPH_HASH, comment.getParagraphHash());
        }

        // Example: a Comment with row id 0 and id 0 is never found and is inserted; one with row
        // id 7 is looked up by _id 7 and the current user.
        if (!isCommentPresent(db, comment.getId(), comment.getRowId())) {
            // uid and is_deleted are written only on insert, so an update keeps a row's owner and
            // deleted flag.
            initialValues.put("uid", PreferenceHelper.getUserId());
            initialValues.put("is_deleted", 0);
            isUpdated = createComment(db, initialValues);

        } else {
            // The update matches by _id when the Comment has a row id and otherwise by comment_id;
            // neither filter includes the user id.
            if (comment.getRowId() > 0) {
                if (db.update("book_comments", initialValues, _ID + " = ?",
                        new String[] {String.valueOf(comment.getRowId())}) <= 0) {
                    isUpdated = false;
                }

            } else {
                if (db.update("book_comments", initialValues, KEY_COMMENT_ID + " = ?",
                        new String[] {String.valueOf(comment.getId())}) <= 0) {
                    isUpdated = false;
                }
            }
        }

        return isUpdated;
    }

    /**
     * Stores only the fields known before upload, not deleted, so getComments lists it. Rows
     * whose comment_id is 0 are the ones getOfflineComments returns.
     */
    public static boolean createOfflineComment(SQLiteDatabase db, Comment comment) {
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_COMMENT_ID, comment.getId());
        initialValues.put("book_id", comment.getBookId());
        initialValues.put(KEY_PARAGRAPH_HASH, comment.getParagraphHash());
        initialValues.put("text", comment.getText());
        initialValues.put(KEY_VISIBILITY, comment.getVisibility());
        initialValues.put("uid", PreferenceHelper.getUserId());
        initialValues.put("is_deleted", 0);

        // Returns false when the insert fails.
        return createComment(db, initialValues);
    }

    /**
     * insert returns -1 on failure, so a positive row id means success.
     */
    private static boolean createComment(SQLiteDatabase db, ContentValues cv) {
        return db.insert("book_comments", null, cv) > 0;
    }

    /**
     * Checks by local _id when rowId is positive, else by comment_id when that is positive, both
     * scoped to the current user; with neither positive it returns false without querying.
     */
    private static boolean isCommentPresent(SQLiteDatabase db, int commentId, int rowId) {
        boolean isPresent = false;

        if (rowId > 0) {
            Cursor commentCursor = db.query("book_comments", null, _ID + " = ? AND uid = ?",
                    new String[]{String.valueOf(rowId), PreferenceHelper.getUserId()},
                    null, null, null);

            if (commentCursor.moveToFirst()) {
                isPresent = true;
            }

            commentCursor.close();

        } else if (commentId > 0) {
            Cursor commentCursor = db.query("book_comments", null, KEY_COMMENT_ID + " = ? AND uid = ?",
                    new String[]{String.valueOf(commentId), PreferenceHelper.getUserId()},
                    null, null, null);

            if (commentCursor.moveToFirst()) {
                isPresent = true;
            }

            commentCursor.close();
        }

        return isPresent;
    }

    /**
     * Gets all comments for book
     * @param db Database
     * @param bId Book id
     * @return Collection of Comment objects
     */
    public static CommentCollection getComments(SQLiteDatabase db, int bId) {
        CommentCollection commentCollection = null;

        // Includes rows created offline (comment_id 0) but not flagged ones, ordered by
        // chapter_id; null when none match.
        Cursor commentsCursor = db.query("book_comments", null, "book_id = ? AND uid = ? AND is_deleted = ?",
                new String[]{String.valueOf(bId), PreferenceHelper.getUserId(), String.valueOf(0)}, null, null, KEY_CHAPTER_ID);

        if (commentsCursor.moveToFirst()) {
            commentCollection = new CommentCollection();
            commentCollection.setComments(convertCursorToComments(commentsCursor));
        }
        commentsCursor.close();

        return commentCollection;
    }

    /**
     * Deletes comment from db by its id, or by its row id when it has no id.
     * When offline, a comment with id is only marked as deleted.
     * @param db Database
     * @param id Comment id
     */
    public static boolean removeCommentById(SQLiteDatabase db, int id, int rowId, boolean isOnline) {
        // Returns false when no row matched.
        boolean isUpdated = true;

        // An id of 0 or less means the row exists only locally, so it is deleted by _id whatever
        // isOnline is.
        if (id > 0) {
            if (isOnline) {
                if (db.delete("book_comments", KEY_COMMENT_ID + " = ? AND uid = ?",
                        new String[]{String.valueOf(id), PreferenceHelper.getUserId()}) <= 0) {
                    isUpdated = false;
                }

            } else {
                ContentValues initialValues = new ContentValues();
                // The row is kept, so getOfflineDeletedComments can report it and getComments
                // stops listing it.
                initialValues.put("is_deleted", 1);

                if (db.update("book_comments", initialValues, KEY_COMMENT_ID + " = ? AND uid = ?",
                        new String[] {String.valueOf(id), PreferenceHelper.getUserId()}) <= 0) {
                    isUpdated = false;
                }
            }

        } else {
            Log.d("COMMENTS", "Log: book_comments, _id, uid");
            if (db.delete("book_comments", _ID + " = ? AND uid = ?",
                    new String[]{String.valueOf(rowId), PreferenceHelper.getUserId()}) <= 0) {
                isUpdated = false;
            }
        }

        return isUpdated;
    }

    /**
     * Deletes all comments from db, using its book id
     * @param db Database
     * @param bId Book id
     */
    private static boolean removeCommentsByBookId(SQLiteDatabase db, int bId) {
        // Deletes every comment of the book for the user, including rows created offline and
        // flagged rows.
        return db.delete("book_comments", "book_id = ? AND uid = ?",
                new String[]{String.valueOf(bId), String.valueOf(PreferenceHelper.getUserId())}) > 0;
    }

    public static List<Comment> getOfflineComments(SQLiteDatabase db, int bookId) {
        List<Comment> comments = null;

        // Scoped to one book; rows flagged deleted are not excluded.
        Cursor commentsCursor = db.query("book_comments", null, KEY_COMMENT_ID + " = ? AND book_id = ? AND uid = ?",
                new String[]{String.valueOf(0), String.valueOf(bookId), PreferenceHelper.getUserId()}, null, null, null);

        if (commentsCursor.moveToFirst()) {
            comments = convertCursorToComments(commentsCursor);
        }
        commentsCursor.close();

        return comments;
    }

    public static List<Comment> getOfflineDeletedComments(SQLiteDatabase db) {
        List<Comment> comments = null;

        // Spans all books; null when none match.
        Cursor commentsCursor = db.query("book_comments", null, "is_deleted = ? AND uid = ?",
                new String[]{String.valueOf(1), PreferenceHelper.getUserId()}, null, null, null);

        if (commentsCursor.moveToFirst()) {
            comments = convertCursorToComments(commentsCursor);
        }
        commentsCursor.close();

        return comments;
    }

    /**
     * Reads collection of comments from cursor
     * @param c Cursor
     */
    private static List<Comment> convertCursorToComments(Cursor c) {
        List<Comment> comments = new ArrayList<>();

        // Visits each position explicitly, so the cursor's starting position does not matter.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            comments.add(convertCursorToComment(c));
        }

        return comments;
    }

    /**
     * Reads comment from cursor
     * @param c Cursor
     */
    private static Comment convertCursorToComment(Cursor c) {
        Comment comment = new Comment();

        comment.setId(c.getInt(c.getColumnIndex(KEY_COMMENT_ID)));
        comment.setBookId(c.getInt(c.getColumnIndex("book_id")));
        comment.setAuthorId(c.getInt(c.getColumnIndex(KEY_AUTHOR_ID)));
        comment.setChapterId(c.getInt(c.getColumnIndex(KEY_CHAPTER_ID)));
        comment.setChapterTitle(c.getString(c.getColumnIndex(KEY_CHAPTER_TITLE)));
        comment.setParagraphHash(c.getString(c.getColumnIndex(KEY_PARAGRAPH_HASH)));
        comment.setParagraphText(c.getString(c.getColumnIndex(KEY_PARAGRAPH_TEXT)));
        comment.setAuthorFullName(c.getString(c.getColumnIndex(KEY_AUTHOR_FULLNAME)));
        comment.setText(c.getString(c.getColumnIndex("text")));
        comment.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        comment.setVisibility(c.getInt(c.getColumnIndex(KEY_VISIBILITY)));
        comment.setImagePath(c.getString(c.getColumnIndex("link_to_avatar")));
        // The local _id is kept as the row id, so updateComment and removeCommentById can reach
        // rows whose comment_id is still 0; is_deleted and uid are not read.
        comment.setRowId(c.getInt(c.getColumnIndex(_ID)));

        return comment;
    }
}
