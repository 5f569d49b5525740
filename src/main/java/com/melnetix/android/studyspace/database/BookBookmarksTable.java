/*
 * Keeps a local SQLite copy of the signed-in user's book bookmarks and records which changes were
 * made offline. Server results enter through updateBookmarks, which flags the book's rows as
 * deleted, upserts each incoming bookmark by hash and user, then purges flagged rows that are
 * still synced. An offline removal only sets is_sync to 0, so getBookmarks and getBookmarkByHash
 * skip that row while getOfflineDeletedBookmarks returns it. Bookmarks added offline are found by
 * bookmark_id 0. Every row filter except the one in removeDeleted includes the user id from
 * PreferenceHelper, so results depend on who is signed in at call time.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.collections.BookmarkCollection;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines and manages the "book_bookmarks" table.
 * Bookmarks added offline have bookmark_id == 0, bookmarks deleted offline have is_sync == 0.
 */
public final class BookBookmarksTable implements BaseColumns, DatabaseConstants {

    /**
     * SQL statement to create the "book_bookmarks" table.
     */
    public static final String DATABASE_CREATE_BOOK_BOOKMARKS = "CREATE TABLE book_bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookmark_id INTEGER, book_id INTEGER, paragraph_number INTEGER, uid INTEGER, chapter_title TEXT, text TEXT, created_at TEXT, is_deleted INTEGER, is_sync INTEGER, hash TEXT);";

    // Non-public constants.
    private static final String KEY_BOOKMARK_ID = "bookmark_id";
    private static final String KEY_PARAGRAPH_NUMBER = "paragraph_number";
    private static final String KEY_CHAPTER_TITLE = "chapter_title";
    /**
     * Bookmarks are matched by this hash plus the current user id; the local _id is never used as
     * a key in this class.
     */
    private static final String KEY_HASH = "hash";

    public static boolean updateBookmarks(SQLiteDatabase db, BookmarkCollection bookmarks, int bookId) {
        boolean isUpdated = false;

        // A null or empty collection takes the else branch, which deletes the book's synced rows
        // but keeps rows removed offline (is_sync 0).
        if (null != bookmarks && bookmarks.getBookmarks().size() > 0) {
            // Flagging first matters: this book's rows stop matching isBookmarkPresent, so an
            // incoming bookmark whose hash exists only here is inserted as a new row, and
            // removeDeleted drops the old flagged copy.
            markAsDeleted(db, bookId);
            for (Bookmark bookmark : bookmarks.getBookmarks()) {
                // The result is true if at least one bookmark was written, even when others
                // failed.
                if (updateBookmark(db, bookmark)) {
                    isUpdated = true;
                }
            }
            // Removes flagged rows with is_sync 1 from every book and user; offline-removed rows
            // keep is_deleted 1 and survive.
            removeDeleted(db);
        } else {
            // Bookmark collection is empty, remove all bookmarks by book_id
            isUpdated = removeBookmarksByBookId(db, bookId);
        }

        return isUpdated;
    }

    /**
     * Upserts one bookmark and returns false only when the insert fails (insert returns -1) or the
     * update matches no row.
     */
    public static boolean updateBookmark(SQLiteDatabase db, Bookmark bookmark) {
        boolean isUpdated = true;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BOOKMARK_ID, bookmark.getId());
        initialValues.put("created_at", bookmark.getCreatedAt());
        initialValues.put("book_id", bookmark.getBookId());
        // The stored uid comes from the bookmark, while the presence check and the update filter
        // use the signed-in user's id.
        initialValues.put("uid", bookmark.getUserId());
        initialValues.put(KEY_PARAGRAPH_NUMBER, bookmark.getParagraphNumber());
        initialValues.put(KEY_CHAPTER_TITLE, bookmark.getChapterTitle());
        initialValues.put("text", bookmark.getText());
        initialValues.put(KEY_HASH, bookmark.getHash());
        // Writing is_deleted 0 also clears a flag set by markAsDeleted on any row this update
        // reaches.
        initialValues.put("is_deleted", 0);

        if (!isBookmarkPresent(db, bookmark.getHash())) {
            // is_sync is set only on insert, so an updated row keeps its value and a row removed
            // offline stays hidden from getBookmarks.
            initialValues.put("is_sync", 1);
            if (db.insert("book_bookmarks", null, initialValues) <= 0) {
                isUpdated = false;
            }
        } else {
            // Updates every row of this user with the hash, across all books.
            if (db.update("book_bookmarks", initialValues, KEY_HASH + " = ? AND uid = ?",
                    new String[] {String.valueOf(bookmark.getHash()), PreferenceHelper.getUserId()}) <= 0) {
                isUpdated = false;
            }
        }

        return isUpdated;
    }

    private static boolean isBookmarkPresent(SQLiteDatabase db, String hash) {
        boolean isPresent = false;

        // Only unflagged rows count, so a row flagged by markAsDeleted reads as absent.
        Cursor bookmarkCursor = db.query("book_bookmarks", null,
                KEY_HASH + " = ? AND uid = ? AND is_deleted = ?",
                new String[] {hash, PreferenceHelper.getUserId(), String.valueOf(0)}, null, null, null);

        if (bookmarkCursor.moveToFirst()) {
            isPresent = true;
        }
        bookmarkCursor.close();

        return isPresent;
    }

    /**
     * Returns whether any row was flagged; updateBookmarks ignores the result.
     */
    private static boolean markAsDeleted(SQLiteDatabase db, int bookId) {
        boolean isUpdated = false;

        ContentValues initialValues = new ContentValues();
        initialValues.put("is_deleted", 1);

        if (db.update("book_bookmarks", initialValues, "book_id = ? AND uid = ?",
                new String[] {String.valueOf(bookId), PreferenceHelper.getUserId()}) > 0) {
            isUpdated = true;
        }

        return isUpdated;
    }

    private static boolean removeDeleted(SQLiteDatabase db) {
        return db.delete("book_bookmarks", "is_deleted = ? AND is_sync = ?",
                new String[] {String.valueOf(1), String.valueOf(1)}) > 0;
    }

    /**
     * Gets all bookmarks for book
     * @param db Database
     * @param bId Book id
     * @return Collection of Bookmark objects
     */
    public static BookmarkCollection getBookmarks(SQLiteDatabase db, int bId) {
        // Stays null when no row matches, so callers get null rather than an empty collection.
        BookmarkCollection bookmarkCollection = null;

        // Excludes flagged rows and rows removed offline; created_at is TEXT, so the descending
        // sort is lexical.
        Cursor bookmarksCursor = db.query("book_bookmarks", null,
                "book_id = ? AND uid = ? AND is_deleted = ? AND is_sync = ?",
                new String[] {String.valueOf(bId), PreferenceHelper.getUserId(), String.valueOf(0), String.valueOf(1)},
                null, null, "created_at DESC");

        if (bookmarksCursor.moveToFirst()) {
            bookmarkCollection = new BookmarkCollection();
            bookmarkCollection.setBookmarks(convertCursorToBookmarks(bookmarksCursor));
        }
        bookmarksCursor.close();

        return bookmarkCollection;
    }

    public static Bookmark getBookmarkByHash(SQLiteDatabase db, int bookId, String hash) {
        Bookmark bookmark = null;

        Cursor bookmarkCursor = db.query("book_bookmarks", null, "book_id = ? AND " + KEY_HASH +
                        " = ? AND uid = ? AND is_deleted = ? AND is_sync = ?",
                new String[] {String.valueOf(bookId), hash, PreferenceHelper.getUserId(), String.valueOf(0), String.valueOf(1)},
                null, null, null);

        // Only the first matching row is converted; null when none match.
        if (bookmarkCursor.moveToFirst()) {
            bookmark = convertCursorToBookmark(bookmarkCursor);
        }
        bookmarkCursor.close();

        return bookmark;
    }

    /**
     * Results for individual hashes are discarded, and a null list throws on iteration.
     */
    public static void removeBookmarksByHash(SQLiteDatabase db, List<String> hashes, boolean isOnline) {
        for (String hash : hashes) {
            removeBookmarkByHash(db, hash, isOnline);
        }
    }

    /**
     * Returns false when no row of the current user has this hash.
     */
    public static boolean removeBookmarkByHash(SQLiteDatabase db, String hash, boolean isOnline) {
        boolean isUpdated = true;

        // Online, matching rows are deleted outright; offline, is_sync becomes 0 so display
        // queries hide the row and getOfflineDeletedBookmarks reports it.
        if (isOnline) {
            if (db.delete("book_bookmarks", KEY_HASH + " = ? AND uid = ?",
                    new String[] {hash, PreferenceHelper.getUserId()}) <= 0) {
                isUpdated = false;
            }
        } else {
            ContentValues initialValues = new ContentValues();
            initialValues.put("is_sync", 0);

            if (db.update("book_bookmarks", initialValues, KEY_HASH + " = ? AND uid = ?",
                    new String[] {hash, PreferenceHelper.getUserId()}) <= 0) {
                isUpdated = false;
            }
        }

        return isUpdated;
    }

    public static boolean removeBookmarksByBookId(SQLiteDatabase db, int bId) {
        // Rows with is_sync 0 are kept, so they remain for getOfflineDeletedBookmarks.
        return db.delete("book_bookmarks", "book_id = ? AND uid = ? AND is_sync = ?",
                new String[] {String.valueOf(bId), String.valueOf(PreferenceHelper.getUserId()), String.valueOf(1)}) > 0;
    }

    public static BookmarkCollection getOfflineBookmarks(SQLiteDatabase db) {
        BookmarkCollection bookmarkCollection = null;

        // bookmark_id 0 marks a bookmark created offline; the query spans all books and checks
        // neither is_deleted nor is_sync.
        Cursor bookmarksCursor = db.query("book_bookmarks", null, KEY_BOOKMARK_ID + " = ? AND uid = ?",
                new String[] {String.valueOf(0), PreferenceHelper.getUserId()}, null, null, null);

        if (bookmarksCursor.moveToFirst()) {
            bookmarkCollection = new BookmarkCollection();
            bookmarkCollection.setBookmarks(convertCursorToBookmarks(bookmarksCursor));
        }
        bookmarksCursor.close();

        return bookmarkCollection;
    }

    /**
     * Returns the rows deleted offline, each with its book, or null when there are none.
     */
    public static List<Bookmark> getOfflineDeletedBookmarks(SQLiteDatabase db) {
        List<Bookmark> bookmarkList = null;

        // Spans all books and does not check is_deleted.
        Cursor bookmarksCursor = db.query("book_bookmarks", null, "uid = ? AND is_sync = ?",
                new String[] {PreferenceHelper.getUserId(), String.valueOf(0)}, null, null, null);

        if (bookmarksCursor.moveToFirst()) {
            bookmarkList = convertCursorToBookmarks(bookmarksCursor);
        }
        bookmarksCursor.close();

        return bookmarkList;
    }

    /**
     * Reads collection of bookmarks from cursor
     * @param c Cursor
     */
    private static List<Bookmark> convertCursorToBookmarks(Cursor c) {
        List<Bookmark> bookmarks = new ArrayList<>();

        // Visits positions 0 to getCount() - 1 explicitly, so the cursor's starting position does
        // not matter; it ends on the last row.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            bookmarks.add(convertCursorToBookmark(c));
        }

        return bookmarks;
    }

    /**
     * Reads bookmark from cursor
     * @param c Cursor
     */
    private static Bookmark convertCursorToBookmark(Cursor c) {
        Bookmark bookmark = new Bookmark();

        // Reads only the current row; _id, is_deleted and is_sync are not copied into the
        // Bookmark.
        bookmark.setId(c.getInt(c.getColumnIndex(KEY_BOOKMARK_ID)));
        bookmark.setBookId(c.getInt(c.getColumnIndex("book_id")));
        bookmark.setParagraphNumber(c.getInt(c.getColumnIndex(KEY_PARAGRAPH_NUMBER)));
        bookmark.setChapterTitle(c.getString(c.getColumnIndex(KEY_CHAPTER_TITLE)));
        bookmark.setText(c.getString(c.getColumnIndex("text")));
        bookmark.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        bookmark.setUserId(c.getInt(c.getColumnIndex("uid")));
        bookmark.setHash(c.getString(c.getColumnIndex(KEY_HASH)));

        return bookmark;
    }
}
