/*
 * Mirrors a book's supplement files into SQLite, keyed by the server's supplement_id.
 * updateSupplements inserts or updates each incoming supplement. updateSupplementPath separately
 * records where a file was saved locally, and because updates from the collection leave out
 * local_path, a path stored this way survives later syncs. A null or empty collection deletes the
 * book's rows. Reads return a SupplementCollection, or null when the book has none.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.collections.SupplementCollection;
import com.melnetix.android.studyspace.objects.Supplement;

import java.util.ArrayList;
import java.util.List;

public final class BookSupplementsTable implements BaseColumns,
		DatabaseConstants {

	/**
	 * There is no unique index on supplement_id, so uniqueness depends on the presence check
	 * before each insert.
	 */
	public static final String DATABASE_CREATE_BOOK_SUPPLEMENTS = "CREATE TABLE "
			+ "book_supplements" + " (" + "_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + "supplement_id"
			+ " INTEGER, " + "book_id" + " INTEGER, " + "position"
			+ " INTEGER, " + "category_id" + " INTEGER, "
			+ "content_type" + " TEXT, " + "filename"
			+ " TEXT, " + "file_url"
			+ " TEXT, " + "local_path" + " TEXT, " + "base_content"
			+ " TEXT, " + "preview_url" + " TEXT);";

	private static final String KEY_SUPPLEMENT_ID = "supplement_id";
	private static final String KEY_POSITION = "position";
	private static final String KEY_CATEGORY_ID = "category_id";
	private static final String KEY_FILE_CONTENT_TYPE = "content_type";
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_FILE_URL = "file_url";
	private static final String KEY_PREVIEW_URL = "preview_url";
	private static final String KEY_LOCAL_PATH = "local_path";
	private static final String KEY_BASE_CONTENT = "base_content";

	public static boolean updateSupplements(SQLiteDatabase db,
			SupplementCollection supplements, int bookId) {
		// True when any single supplement write succeeded; supplements stored earlier but absent
		// from the collection stay in the table.
		boolean isUpdated = false;

		if (supplements != null && supplements.getSupplements().size() > 0) {
			for (Supplement supplement : supplements.getSupplements()) {
				if (updateSupplement(db, supplement))
					isUpdated = true;
			}

		} else {
			// The deletion result is discarded, so clearing a book reports false.
			removeSupplementsByBookId(db, bookId);
		}

		return isUpdated;
	}

	/**
	 * Insert-or-update keyed on supplement_id only, not book_id. An update keeps the local_path
	 * saved by updateSupplementPath.
	 */
	private static boolean updateSupplement(SQLiteDatabase db,
			Supplement supplement) {
		boolean res;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SUPPLEMENT_ID, supplement.getId());
		initialValues.put("book_id", supplement.getBookId());
		initialValues.put(KEY_POSITION, supplement.getPosition());
		initialValues.put(KEY_CATEGORY_ID, supplement.getCategoryId());
		initialValues.put(KEY_FILE_CONTENT_TYPE, supplement.getFileContentType());
		initialValues.put(KEY_FILENAME, supplement.getFileName());
		initialValues.put(KEY_FILE_URL, supplement.getFileUrl());
		initialValues.put(KEY_PREVIEW_URL, supplement.getPreviewUrl());
		// For a new row, the local path comes from the incoming object, since the table has no
		// earlier value for it.
		initialValues.put(KEY_LOCAL_PATH, supplement.getFileLocalPath());
		initialValues.put(KEY_BASE_CONTENT, supplement.getBaseContentType());

		if (!isSupplementPresent(db, supplement.getId())) {
			res = db.insert("book_supplements", null,
					initialValues) > 0;
		} else {
			// Removing the key from ContentValues leaves the column out of the UPDATE's SET list
			// entirely.
			initialValues.remove(KEY_LOCAL_PATH);
			res = db.update("book_supplements",
					initialValues, KEY_SUPPLEMENT_ID + " = ?",
					new String[] { String.valueOf(supplement.getId()) }) > 0;
		}

		return res;
	}

	/**
	 * Returns false when no row has this supplement_id, so the path cannot be stored before the
	 * supplement itself has been synced.
	 */
	public static boolean updateSupplementPath(SQLiteDatabase db, int supplementId, String localPath) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LOCAL_PATH, localPath);

		return db.update("book_supplements",
				initialValues, KEY_SUPPLEMENT_ID + " = ?",
				new String[] { String.valueOf(supplementId) }) > 0;
	}

	/**
	 * Only tests existence: moveToFirst is false on an empty result, and the cursor is closed
	 * before returning.
	 */
	private static boolean isSupplementPresent(SQLiteDatabase db, int supplementId) {
		Cursor supplementCursor = db.query("book_supplements", null,
				KEY_SUPPLEMENT_ID + " = ?",
				new String[] { String.valueOf(supplementId) }, null, null,
				null);
		boolean isPresent = supplementCursor.moveToFirst();
		supplementCursor.close();

		return isPresent;
	}

	/**
	 * Null when the book has no rows, so callers must check before use.
	 */
	public static SupplementCollection getSupplementsByBookId(SQLiteDatabase db, int bId) {
		SupplementCollection supplementCollection = null;

		Cursor supplementsCursor = db.query("book_supplements", null, "book_id"
				+ " = ?", new String[] { String.valueOf(bId) }, null, null, null);
		boolean isPresent = supplementsCursor.moveToFirst();

		if (isPresent) {
			supplementCollection = new SupplementCollection();
			supplementCollection
					.setSupplements(convertCursorToSupplements(supplementsCursor));
		}
		supplementsCursor.close();

		return supplementCollection;
	}

	/**
	 * Removes all of the book's rows, including their saved local paths; this code does not touch
	 * any files.
	 */
	public static boolean removeSupplementsByBookId(SQLiteDatabase db, int bId) {
		return db.delete("book_supplements", "book_id" + " = ?",
				new String[] { String.valueOf(bId) }) > 0;
	}

	/**
	 * Deletes by the server supplement_id across all books; the local _id is not used.
	 */
	public static boolean removeSupplementById(SQLiteDatabase db, int sId) {
		return db.delete("book_supplements",
				KEY_SUPPLEMENT_ID + " = ?",
				new String[] { String.valueOf(sId) }) > 0;
	}

	/**
	 * Converts each row by absolute position in query order; the position column is not used for
	 * sorting.
	 */
	private static List<Supplement> convertCursorToSupplements(Cursor c) {
		List<Supplement> supplements = new ArrayList<Supplement>();

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			supplements.add(convertCursorToSupplement(c));
		}

		return supplements;
	}

	/**
	 * Reads the row the cursor currently points to, including local_path, so callers see the saved
	 * file location alongside the server URLs.
	 */
	private static Supplement convertCursorToSupplement(Cursor c) {
		Supplement supplement = new Supplement();

		supplement.setId(c.getInt(c.getColumnIndex(KEY_SUPPLEMENT_ID)));
		supplement.setBookId(c.getInt(c.getColumnIndex("book_id")));
		supplement.setPosition(c.getInt(c.getColumnIndex(KEY_POSITION)));
		supplement.setCategoryId(c.getInt(c.getColumnIndex(KEY_CATEGORY_ID)));
		supplement.setFileContentType(c.getString(c
				.getColumnIndex(KEY_FILE_CONTENT_TYPE)));
		supplement.setFileName(c.getString(c.getColumnIndex(KEY_FILENAME)));
		supplement.setFileUrl(c.getString(c.getColumnIndex(KEY_FILE_URL)));
		supplement.setPreviewUrl(c.getString(c.getColumnIndex(KEY_PREVIEW_URL)));
		supplement.setFileLocalPath(c.getString(c.getColumnIndex(KEY_LOCAL_PATH)));
		supplement.setBaseContentType(c
				.getString(c.getColumnIndex(KEY_BASE_CONTENT)));

		return supplement;
	}
}
