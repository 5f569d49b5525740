/*
 * Stores image strings per book in their own SQLite table, and exposes the CREATE statement for
 * schema setup. updateBookImages inserts each new image after an existence check, so the same book
 * and image pair is never inserted twice. A null or empty collection clears every row for that
 * book instead. Reads turn all matching rows into an ImageCollection, or return null when none
 * exist.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.collections.ImageCollection;

import java.util.ArrayList;
import java.util.List;

public final class BookImagesTable implements BaseColumns,
		DatabaseConstants {

	/**
	 * Rows carry no uniqueness constraint, so keeping duplicates out rests entirely on
	 * isImagePresent.
	 */
	public static final String DATABASE_CREATE_BOOK_IMAGES = "CREATE TABLE "
			+ DATABASE_TABLE_BOOK_IMAGES + " (" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_BOOK_ID + " INTEGER, " + BookImagesTable.KEY_IMAGE
			+ " TEXT);";

	private static final String KEY_IMAGE = "image";

	public static boolean updateBookImages(SQLiteDatabase db, ImageCollection images, int bookId) {
		// True when at least one new row was inserted; images already stored add nothing, and rows
		// missing from the collection are left in place.
		boolean isUpdated = false;

		if (images != null && images.getImages().size() > 0) {

			for (String image : images.getImages()) {
				if (updateBookImage(db, image, bookId)) {
					isUpdated = true;
				}
			}

		} else {
			isUpdated = removeImagesByBookId(db, bookId);
		}

		return isUpdated;
	}

	private static boolean updateBookImage(SQLiteDatabase db, String image,
			int bookId) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BOOK_ID, bookId);
		initialValues.put(KEY_IMAGE, image);

		// The short-circuit stops insert from running when the pair already exists; insert returns
		// the new row id, or -1 on failure, so > 0 means a row was written.
		return !isImagePresent(db, image, bookId)
				&& db.insert(DATABASE_TABLE_BOOK_IMAGES, null, initialValues) > 0;
	}

	private static boolean isImagePresent(SQLiteDatabase db, String image, int bookId) {
		Cursor imageCursor = db.query(DATABASE_TABLE_BOOK_IMAGES, null, KEY_BOOK_ID + " = ? AND "
				+ KEY_IMAGE + " = ?",
				new String[] { String.valueOf(bookId), image }, null, null, null);
		boolean isPresent = imageCursor.moveToFirst();
		imageCursor.close();

		return isPresent;
	}

	public static ImageCollection getBookImages(SQLiteDatabase db, int bId) {
		// Stays null when no row matches, so callers get null rather than an empty collection.
		ImageCollection imageCollection = null;

		Cursor imagesCursor = db.query(DATABASE_TABLE_BOOK_IMAGES, null, KEY_BOOK_ID + " = ?",
				new String[] { String.valueOf(bId) }, null, null, null);
		boolean isPresent = imagesCursor.moveToFirst();

		if (isPresent) {
			imageCollection = new ImageCollection();
			imageCollection.setImages(convertCursorToImages(imagesCursor));
		}
		imagesCursor.close();

		return imageCollection;
	}

	public static boolean removeImagesByBookId(SQLiteDatabase db, int bId) {
		return db.delete(DATABASE_TABLE_BOOK_IMAGES, KEY_BOOK_ID + " = ?",
				new String[] { String.valueOf(bId) }) > 0;
	}

	private static List<String> convertCursorToImages(Cursor c) {
		List<String> bookImages = new ArrayList<String>();

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			bookImages.add(c.getString(c.getColumnIndex(KEY_IMAGE)));
		}

		return bookImages;
	}
}
