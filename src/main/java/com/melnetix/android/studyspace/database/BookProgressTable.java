/*
 * Keeps one reading-progress row per book for the signed-in user, and every query takes the user
 * id from PreferenceHelper. updateBookProgress first loads the stored row and compares timestamps.
 * It writes only when the incoming progress is at least as recent, and chooses update or insert by
 * whether a row already exists. Null input deletes the book's row instead. getOfflineProgress
 * gathers the user's rows whose progress_id is 0, and every read maps a row through
 * convertCursorToProgress.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.BookProgress;

import java.util.ArrayList;
import java.util.List;

public final class BookProgressTable implements BaseColumns,
		DatabaseConstants {

	public static final String DATABASE_CREATE_BOOK_PROGRESS = "CREATE TABLE "
			+ DATABASE_TABLE_BOOK_PROGRESS + " (" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + BookProgressTable.KEY_PROGRESS_ID
			+ " INTEGER, " + BookProgressTable.KEY_PARAGRAPH_NUM + " INTEGER, " + KEY_BOOK_ID
			+ " INTEGER, " + KEY_UID + " INTEGER, " + BookProgressTable.KEY_CURRENT_HASH
			+ " TEXT, " + KEY_UPDATED_AT + " TEXT, " + KEY_CREATED_AT
			+ " TEXT);";

	private static final String KEY_PROGRESS_ID = "progress_id";
	private static final String KEY_PARAGRAPH_NUM = "paragraph_num";
	private static final String KEY_CURRENT_HASH = "current_hash";

	public static boolean updateBookProgress(SQLiteDatabase db,
			BookProgress bookProgress, int bookId) {
		boolean isUpdated = false;

		if (bookProgress != null) {
			// Check if latest is in database.
			BookProgress dbProgress = getProgressByBookId(db, bookId);
			Utils utils = new Utils();

			// Each side's time falls back from updated_at to created_at, so a record that was
			// never edited is compared by its creation time.
			long bookTime = utils
					.convertTimeToLong(bookProgress.getUpdatedAt() != null ? bookProgress
							.getUpdatedAt() : bookProgress.getCreatedAt());
			// With no stored row, dbTime stays 0, so the incoming progress is written whenever its
			// converted time is not negative.
			long dbTime = 0;

			if (dbProgress != null)
				dbTime = utils.convertTimeToLong(dbProgress.getUpdatedAt() != null ? dbProgress
						.getUpdatedAt() : dbProgress.getCreatedAt());

			// Using >= lets equal timestamps overwrite: if stored and incoming times convert to
			// the same value the row is still rewritten, while an older incoming time leaves
			// isUpdated false.
			if (bookTime >= dbTime) {
				ContentValues initialValues = new ContentValues();
				// progress_id 0, progress without a server id, marks it as not yet sent.
				initialValues.put(KEY_PROGRESS_ID, bookProgress.getId());
				initialValues.put(KEY_PARAGRAPH_NUM, bookProgress.getParagraphNum());
				initialValues.put(KEY_BOOK_ID, bookProgress.getBookId());
				initialValues.put(KEY_UID, bookProgress.getUserId());
				initialValues.put(KEY_CURRENT_HASH, bookProgress.getCurrentHash());
				initialValues.put(KEY_UPDATED_AT, bookProgress.getUpdatedAt());
				initialValues.put(KEY_CREATED_AT, bookProgress.getCreatedAt());

				// Presence is checked with the progress object's own book id and the preference
				// user id, and the update filters on the same pair, so the user id from
				// bookProgress placed in initialValues does not select the row.
				if (isProgressPresent(db, bookProgress.getBookId())) {
					isUpdated = db.update(DATABASE_TABLE_BOOK_PROGRESS,
							initialValues,
							KEY_BOOK_ID + " = ? AND " + KEY_UID + " = ?",
							new String[] { String.valueOf(bookProgress.getBookId()),
									PreferenceHelper.getUserId() }) > 0;
				} else {
					isUpdated = db.insert(DATABASE_TABLE_BOOK_PROGRESS, null, initialValues) > 0;
				}
			}

		} else {
			isUpdated = removeProgressByBookId(db, bookId);
		}

		return isUpdated;
	}

	private static boolean isProgressPresent(SQLiteDatabase db, int bookId) {
		Cursor progressCursor = db.query(DATABASE_TABLE_BOOK_PROGRESS, null, KEY_BOOK_ID + " = ? AND "
				+ KEY_UID + " = ?",
				new String[] { String.valueOf(bookId), PreferenceHelper.getUserId() }, null,
				null, null);
		// moveToFirst returns false on an empty cursor, which gives the existence test without
		// reading any column.
		boolean isPresent = progressCursor.moveToFirst();
		progressCursor.close();

		return isPresent;
	}

	public static BookProgress getProgressByBookId(SQLiteDatabase db, int bId) {
		BookProgress bookProgress = null;

		Cursor progressCursor = db.query(DATABASE_TABLE_BOOK_PROGRESS,
				null,
				KEY_BOOK_ID + " = ? AND "
						+ KEY_UID
						+ " = ?",
				new String[] { String.valueOf(bId), PreferenceHelper.getUserId() }, null, null,
				null);
		boolean isPresent = progressCursor.moveToFirst();

		if (isPresent) {
			bookProgress = convertCursorToProgress(progressCursor);
		}
		progressCursor.close();

		return bookProgress;
	}

	public static List<BookProgress> getOfflineProgress(SQLiteDatabase db) {
		// Stays null rather than an empty list when there are no unsent rows.
		List<BookProgress> bookProgress = null;

		Cursor progressCursor = db.query(DATABASE_TABLE_BOOK_PROGRESS,
				null,
				KEY_PROGRESS_ID + " = ? AND "
						+ KEY_UID
						+ " = ?",
				new String[] { String.valueOf(0), PreferenceHelper.getUserId() }, null,
				null, null);
		boolean isPresent = progressCursor.moveToFirst();

		if (isPresent) {
			bookProgress = new ArrayList<BookProgress>();

			// Walks every row by absolute position; moveToFirst above has already shown there is
			// at least one.
			for (int i = 0; i < progressCursor.getCount(); i++) {
				progressCursor.moveToPosition(i);
				bookProgress.add(convertCursorToProgress(progressCursor));
			}
		}
		progressCursor.close();

		return bookProgress;
	}

	public static boolean removeProgressByBookId(SQLiteDatabase db, int bId) {
		return db.delete(DATABASE_TABLE_BOOK_PROGRESS,
				KEY_BOOK_ID + " = ? AND " + KEY_UID
						+ " = ?",
				new String[] { String.valueOf(bId),
						String.valueOf(PreferenceHelper.getUserId()) }) > 0;
	}

	/**
	 * Reads whichever row the cursor currently points at, so callers must position it first.
	 */
	private static BookProgress convertCursorToProgress(Cursor c) {
		BookProgress bookProgress = new BookProgress();

		bookProgress.setId(c.getInt(c.getColumnIndex(KEY_PROGRESS_ID)));
		bookProgress.setParagraphNum(c.getInt(c.getColumnIndex(KEY_PARAGRAPH_NUM)));
		bookProgress.setBookId(c.getInt(c.getColumnIndex(KEY_BOOK_ID)));
		bookProgress.setUserId(c.getInt(c.getColumnIndex(KEY_UID)));
		bookProgress.setCurrentHash(c.getString(c.getColumnIndex(KEY_CURRENT_HASH)));
		bookProgress.setUpdatedAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));
		bookProgress.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));

		return bookProgress;
	}
}
