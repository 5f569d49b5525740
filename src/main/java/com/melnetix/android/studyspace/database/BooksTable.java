/*
 * Keeps the current user's downloaded books in the SQLite "books" table and reads them back as
 * Book objects or BooksCollection lists. Every write to the table and most reads are limited to
 * rows whose owner_id equals PreferenceHelper.getUserId(), so rows of several users can share one
 * table. A list refresh flags all of the user's rows as deleted, upserts each downloaded book
 * (which clears its flag), then deletes the rows still flagged. Per-book details go to the
 * progress, image, chapter, bookmark, question and supplement tables, which are written, read and
 * cleared together with the book row. All readers build Book objects through one cursor-to-Book
 * mapper.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.collections.BooksCollection;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to provide access to 'books' table.
 */
public final class BooksTable implements BaseColumns, DatabaseConstants {

    /**
     * SQL statement to create the books table.
     */
    public static final String DATABASE_CREATE_BOOKS =
            "CREATE TABLE " + DATABASE_TABLE_BOOKS + " ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_BOOK_ID + " INTEGER, "
                    + BooksTable.KEY_CATEGORY_ID + " INTEGER, "
                    + BooksTable.KEY_CREATOR_ID + " INTEGER, "
                    + BooksTable.KEY_CHARGEABLE_BOOK_ID + " INTEGER, "
                    + KEY_TITLE + " TEXT, "
                    + KEY_DESCRIPTION + " TEXT, "
                    + BooksTable.KEY_PRICE + " REAL, "
                    + BooksTable.KEY_PRODUCT_ID + " TEXT, "
                    + KEY_CREATED_AT + " TEXT, "
                    + KEY_UPDATED_AT + " TEXT, "
                    + BooksTable.KEY_RELATED_BOOK_ID + " INTEGER, "
                    + BooksTable.KEY_CONTENT_TYPE_ID + " INTEGER, "
                    + BooksTable.KEY_IS_LOADED + " INTEGER, "
                    + BooksTable.KEY_PUBLISHED_AT + " TEXT, "
                    + BooksTable.KEY_SUPPLEMENT_UPDATED + " TEXT, "
                    + KEY_AVATAR_LINK + " TEXT, "
                    + BooksTable.KEY_EPUB_FILENAME + " TEXT, "
                    + BooksTable.KEY_IS_LEADERS_MATERIAL + " INTEGER, "
                    + KEY_IS_DELETED + " INTEGER, "
                    + KEY_OWNER_ID + " INTEGER, "
                    + BooksTable.KEY_IS_RECOMMENDED + " INTEGER, "
                    + BooksTable.KEY_IS_FAVORITE + " INTEGER, "
                    + BooksTable.KEY_IS_DEMO + " INTEGER, "
                    + BooksTable.KEY_IS_CHARGEABLE + " INTEGER, "
                    + BooksTable.KEY_CREATOR_NAME + " TEXT, "
                    + BooksTable.KEY_HAS_DRAFT + " INTEGER"
                    + ");";

    /**
     * These keys are private to this class. The create statement above names them as
     * BooksTable.KEY_... because Java rejects a simple name used in a field initializer before
     * that field is declared, while a qualified name is allowed.
     */
    private static final String KEY_CATEGORY_ID = "category_id";
    private static final String KEY_CREATOR_ID = "creator_id";
    private static final String KEY_CONTENT_TYPE_ID = "content_type";
    private static final String KEY_PRICE = "price";
    private static final String KEY_PRODUCT_ID = "google_product_id";
    private static final String KEY_RELATED_BOOK_ID = "related_book_id";
    private static final String KEY_PUBLISHED_AT = "published_at";
    private static final String KEY_SUPPLEMENT_UPDATED = "supplement_updated";
    private static final String KEY_EPUB_FILENAME = "epub_filename";
    private static final String KEY_IS_LEADERS_MATERIAL = "is_leaders_material";
    private static final String KEY_IS_LOADED = "is_loaded";
    private static final String KEY_IS_RECOMMENDED = "is_recommended";
    private static final String KEY_IS_FAVORITE = "is_favorite";
    private static final String KEY_IS_DEMO = "is_demo";
    private static final String KEY_IS_CHARGEABLE = "is_chargeable";
    private static final String KEY_CHARGEABLE_BOOK_ID = "chargeable_book_id";
    private static final String KEY_CREATOR_NAME = "creator_name";
    private static final String KEY_HAS_DRAFT = "has_draft";

    /**
     * Used to insert book into database when book list downloaded.
     *
     * @param db    SQLiteDatabase instance
     * @param books {@code BooksCollection}
     * @return {@code true} if at least 1 book inserted successfully, otherwise {@code false}
     */
    public static boolean updateBooksList(final SQLiteDatabase db, final BooksCollection books) {
        // Counts only newly inserted books, since updateBook returns true only on its insert path.
        // Example: 3 books are downloaded and 2 are already stored, so the count is 1 and the
        // result is true. If all 3 were stored, the rows are still rewritten but the result is
        // false.
        int updatedCount = 0;
        // Flags every row of the current user first, so any stored book missing from the download
        // keeps the flag and is removed at the end. An empty download deletes all of the user's
        // book rows and returns false.
        markAsDeleted(db);
        for (final Book curBook : books.getBooks()) {
            final boolean isUpdated = BooksTable.updateBook(db, curBook);
            if (isUpdated) {
                ++updatedCount;
            }
        }
        // This must run after every upsert, since only rows whose flag updateBook cleared survive.
        removeDeleted(db);
        return updatedCount > 0;
    }

    /**
     * Used to update book in database or insert it if not present.
     *
     * @param db       SQLiteDatabase instance
     * @param bookData {@code Book}
     * @return {@code true} if new book inserted successfully, otherwise {@code false}
     */
    private static boolean updateBook(final SQLiteDatabase db, final Book bookData) {
        // Goes up only when a new row is inserted, so rewriting an existing row still returns
        // false.
        int updatedCount = 0;

        // is_loaded is not among these values, so an update keeps the stored loaded state.
        // is_favorite is overwritten with the downloaded value, and a local setBookAsFavorite
        // change is lost on the next refresh.
        final ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BOOK_ID, bookData.getId());
        initialValues.put(KEY_CATEGORY_ID, bookData.getCategoryId());
        initialValues.put(KEY_CREATOR_ID, bookData.getCreatorId());
        initialValues.put(KEY_CHARGEABLE_BOOK_ID, bookData.getChargeableBookId());
        initialValues.put(KEY_TITLE, bookData.getTitle());
        initialValues.put(KEY_DESCRIPTION, bookData.getDescription());
        initialValues.put(KEY_PRICE, bookData.getPrice());
        initialValues.put(KEY_PRODUCT_ID, bookData.getProductId());
        initialValues.put(KEY_CREATED_AT, bookData.getCreatedAt());
        initialValues.put(KEY_UPDATED_AT, bookData.getUpdatedAt());
        initialValues.put(KEY_RELATED_BOOK_ID, bookData.getRelatedBookId());
        initialValues.put(KEY_PUBLISHED_AT, bookData.getPublishedAt());
        initialValues.put(KEY_SUPPLEMENT_UPDATED, bookData.getSupplementsUpdated());
        initialValues.put(KEY_AVATAR_LINK, bookData.getLinkToAvatar());
        initialValues.put(KEY_EPUB_FILENAME, bookData.getEpubFileName());
        initialValues.put(KEY_IS_LEADERS_MATERIAL, bookData.isLeadersMaterial());
        initialValues.put(KEY_IS_RECOMMENDED, bookData.isRecommended());
        initialValues.put(KEY_CONTENT_TYPE_ID, bookData.getContentType());
        initialValues.put(KEY_IS_FAVORITE, bookData.getIsFavorite());
        initialValues.put(KEY_IS_DEMO, bookData.isDemo());
        initialValues.put(KEY_IS_CHARGEABLE, bookData.isChargeable());
        initialValues.put(KEY_CREATOR_NAME, bookData.getCreatorName());
        initialValues.put(KEY_HAS_DRAFT, bookData.isHasDraft());
        // Resetting the flag is what keeps this row alive through removeDeleted in
        // updateBooksList.
        initialValues.put(KEY_IS_DELETED, 0);

        // Existence is checked for this book id under the current owner only, so a row with the
        // same id belonging to another user is not touched, and this user gets a row of their own.
        if (BooksTable.isBookPresent(db, bookData.getId())) {
            // owner_id is not in the values here, so the stored owner stays as it is. The number
            // of updated rows is not used for the result.
            db.update(DATABASE_TABLE_BOOKS,
                    initialValues,
                    KEY_BOOK_ID + " = ? AND " + KEY_OWNER_ID + " = ?",
                    new String[]{String.valueOf(bookData.getId()), PreferenceHelper.getUserId()});
        } else {
            // The owner is added only when inserting. Without it the owner-filtered queries in
            // this class would never find the row.
            initialValues.put(KEY_OWNER_ID, PreferenceHelper.getUserId());
            final long insertResult = db.insert(DATABASE_TABLE_BOOKS, null, initialValues);
            // insert returns -1 on failure and the new row id otherwise. AUTOINCREMENT ids start
            // at 1, so a value above 0 means the row was written.
            if (insertResult > 0) {
                ++updatedCount;
            }
        }

        return updatedCount > 0;
    }

    /**
     * Used to insert book details into database when book info downloaded.
     *
     * @param db            SQLiteDatabase instance
     * @param book          {@code Book}
     * @param isUpdatedBookText boolean
     */
    public static void updateBookDetails(final SQLiteDatabase db, final Book book, final boolean isUpdatedBookText) {

        final int bookId = book.getId();

        // Each detail table gets the matching collection keyed by this book id. These writes
        // happen whatever the flag is.
        BookProgressTable.updateBookProgress(db, book.getBookProgress(), bookId);
        BookImagesTable.updateBookImages(db, book.getImages(), bookId);
        BookChaptersTable.updateBookChapters(db, book.getChaptersCollection(), bookId);
        BookBookmarksTable.updateBookmarks(db, book.getBookmarksCollection(), bookId);
        BookQuestionsTable.updateQuestions(db, book.getQuestionsCollection(), bookId);
        BookSupplementsTable.updateSupplements(db, book.getSupplimentsCollection(), bookId);

        // The book row itself is rewritten only when the flag is set. Going through updateBook
        // also clears is_deleted and inserts the row if the user has none.
        if (isUpdatedBookText) {
            BooksTable.updateBook(db, book);
        }
    }

    /**
     * Used to check whether book is already present before inserting into database.
     *
     * @param db   SQLiteDatabase instance
     * @param bookId int
     * @return {@code true} if book present, otherwise {@code false}
     */
    private static boolean isBookPresent(final SQLiteDatabase db, final int bookId) {
        boolean isPresent;
        // Fetches all columns although only whether a row exists is used.
        final Cursor bookCursor = db.query(DATABASE_TABLE_BOOKS,
                null,
                KEY_BOOK_ID + " = ? AND " + KEY_OWNER_ID + " = ?",
                new String[]{String.valueOf(bookId), PreferenceHelper.getUserId()},
                null,
                null,
                null);

        // moveToFirst succeeds when at least one row matched, so duplicate rows for the same book
        // and owner still give true.
        if (bookCursor.moveToFirst()) {
            isPresent = true;
        } else {
            isPresent = false;
        }

        // The cursor is closed on both outcomes before returning.
        bookCursor.close();
        return isPresent;
    }

    /**
     * Sets is_deleted to 1 on every row of the current user. A later removeDeleted call deletes
     * the rows whose flag updateBook has not reset.
     */
    private static void markAsDeleted(final SQLiteDatabase db) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_IS_DELETED, 1);
        db.update(DATABASE_TABLE_BOOKS,
                initialValues,
                BooksTable.KEY_OWNER_ID + " = ? ",
                new String[]{PreferenceHelper.getUserId()});
    }

    /**
     * Deletes only this user's rows that are still flagged. The string "1" matches the integer 1
     * written by markAsDeleted.
     */
    private static void removeDeleted(final SQLiteDatabase db) {
        db.delete(DATABASE_TABLE_BOOKS,
                KEY_IS_DELETED + " = ? AND " + KEY_OWNER_ID + " = ?",
                new String[]{String.valueOf(1), PreferenceHelper.getUserId()});
    }

    /**
     * The boolean is stored as 1 or 0, and the mapper reads it back with == 1. Returns true when
     * at least one row of the current user has this book id, false when none does.
     */
    public static boolean setBookAsLoaded(final SQLiteDatabase db, final int bookId, final boolean isLoaded) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_IS_LOADED, isLoaded);
        return db.update(BooksTable.DATABASE_TABLE_BOOKS,
                initialValues,
                KEY_BOOK_ID + " = ? AND " + KEY_OWNER_ID + " = ?",
                new String[]{String.valueOf(bookId), PreferenceHelper.getUserId()}) > 0;
    }

    /**
     * Used to get Books list from DB.
     *
     * @param db SQLiteDatabase instance
     * @return {@code BooksCollection} object in case of success, otherwise {@code null}
     */
    public static BooksCollection getBookList(final SQLiteDatabase db) {
        // Stays null when the user has no rows. This differs from getOtherBooks and the
        // content-type readers, which always return a collection whose list may be null.
        BooksCollection booksCollection = null;

        final Cursor booksCursor = db.query(DATABASE_TABLE_BOOKS,
                null,
                KEY_OWNER_ID + " = ?",
                new String[]{PreferenceHelper.getUserId()},
                null,
                null,
                KEY_PUBLISHED_AT + " DESC");

        if (booksCursor.moveToFirst()) {
            booksCollection = new BooksCollection();
            booksCollection.setBooks(BooksTable.convertCursorToBookList(booksCursor));
        }

        booksCursor.close();
        return booksCollection;
    }

    /**
     * The flag is compared with the string "1", which matches the 1 that a true boolean put
     * stores. Like getBookList, the result is null when nothing matched.
     */
    public static BooksCollection getFavoriteBooks(final SQLiteDatabase db) {
        BooksCollection booksCollection = null;

        final Cursor booksCursor = db.query(DATABASE_TABLE_BOOKS,
                null,
                KEY_IS_FAVORITE + " = ? AND " + KEY_OWNER_ID + " = ?",
                new String[]{"1", PreferenceHelper.getUserId()},
                null,
                null,
                KEY_PUBLISHED_AT + " DESC");

        if (booksCursor.moveToFirst()) {
            booksCollection = new BooksCollection();
            booksCollection.setBooks(BooksTable.convertCursorToBookList(booksCursor));
        }

        booksCursor.close();
        return booksCollection;
    }

    /**
     * Works like setBookAsLoaded but on is_favorite. The next updateBooksList replaces this value
     * with the downloaded one.
     */
    public static boolean setBookAsFavorite(final SQLiteDatabase db, final int bookId, final boolean isFav) {
        final ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_IS_FAVORITE, isFav);
        return db.update(BooksTable.DATABASE_TABLE_BOOKS,
                initialValues,
                KEY_BOOK_ID + " = ? AND " + KEY_OWNER_ID + " = ?",
                new String[]{String.valueOf(bookId), PreferenceHelper.getUserId()}) > 0;
    }

    /**
     * Used to get other books reading.
     *
     * @param db SQLiteDatabase instance
     * @return {@code BooksCollection} object, its books list is {@code null} if nothing found
     */
    public static BooksCollection getOtherBooks(final SQLiteDatabase db) {
        // A collection is always returned. Its list stays null when nothing matched.
        final BooksCollection collection = new BooksCollection();
        List<Book> resultBooks = null;

        // Excludes creator id 49, the same creator id that getStudyBooks, getMedia and getBooks
        // require.
        final Cursor booksCursor = db.query(DATABASE_TABLE_BOOKS,
                null,
                KEY_OWNER_ID + " = ? AND " + KEY_CREATOR_ID + " != ?",
                new String[]{PreferenceHelper.getUserId(), String.valueOf(49)},
                null,
                null,
                KEY_PUBLISHED_AT + " DESC");

        if (booksCursor.moveToFirst()) {
            resultBooks = new ArrayList<Book>();
            // moveToFirst only tested for emptiness. Stepping with moveToPosition from index 0
            // reads every row in published_at descending order.
            for (int i = 0; i < booksCursor.getCount(); ++i) {
                booksCursor.moveToPosition(i);
                final Book currentBook = BooksTable.convertCursorToBookInfo(booksCursor);
                resultBooks.add(currentBook);
            }
        }

        booksCursor.close();
        collection.setBooks(resultBooks);
        return collection;
    }

    /**
     * Used to get study books.
     *
     * @param db SQLiteDatabase instance
     * @return {@code BooksCollection} object, its books list is {@code null} if nothing found
     */
    public static BooksCollection getStudyBooks(final SQLiteDatabase db) {
        // Same shape as getOtherBooks, but keeps only rows with content type 2 and creator id 49.
        final BooksCollection collection = new BooksCollection();
        List<Book> resultBooks = null;

        final Cursor booksCursor = db.query(DATABASE_TABLE_BOOKS,
                null,
                KEY_CONTENT_TYPE_ID + " = ? AND " + KEY_OWNER_ID + " = ? AND " + KEY_CREATOR_ID + " = ?",
                new String[]{String.valueOf(2), PreferenceHelper.getUserId(),
                        String.valueOf(49)},
                null,
                null,
                KEY_PUBLISHED_AT + " DESC");

        if (booksCursor.moveToFirst()) {
            resultBooks = new ArrayList<Book>();
            for (int i = 0; i < booksCursor.getCount(); ++i) {
                booksCursor.moveToPosition(i);
                final Book currentBook = BooksTable.convertCursorToBookInfo(booksCursor);
                resultBooks.add(currentBook);
            }
        }

        booksCursor.close();
        collection.setBooks(resultBooks);
        return collection;
    }

    /**
     * Used to get media.
     *
     * @param db SQLiteDatabase instance
     * @return {@code BooksCollection} object, its books list is {@code null} if nothing found
     */
    public static BooksCollection getMedia(final SQLiteDatabase db) {
        // Same as getStudyBooks except the content type must be 1.
        final BooksCollection collection = new BooksCollection();
        List<Book> resultBooks = null;

        final Cursor booksCursor = db.query(DATABASE_TABLE_BOOKS,
                null,
                KEY_CONTENT_TYPE_ID + " = ? AND " + KEY_OWNER_ID + " = ? AND " + KEY_CREATOR_ID + " = ?",
                new String[]{String.valueOf(1), PreferenceHelper.getUserId(),
                        String.valueOf(49)},
                null,
                null,
                KEY_PUBLISHED_AT + " DESC");

        if (booksCursor.moveToFirst()) {
            resultBooks = new ArrayList<Book>();
            for (int i = 0; i < booksCursor.getCount(); ++i) {
                booksCursor.moveToPosition(i);
                final Book currentBook = BooksTable.convertCursorToBookInfo(booksCursor);
                resultBooks.add(currentBook);
            }
        }

        booksCursor.close();
        collection.setBooks(resultBooks);
        return collection;
    }

    /**
     * Used to get books.
     *
     * @param db SQLiteDatabase instance
     * @return {@code BooksCollection} object, its books list is {@code null} if nothing found
     */
    public static BooksCollection getBooks(final SQLiteDatabase db) {
        // Same as getStudyBooks except the content type must be 0.
        final BooksCollection collection = new BooksCollection();
        List<Book> resultBooks = null;

        final Cursor booksCursor = db.query(DATABASE_TABLE_BOOKS,
                null,
                KEY_CONTENT_TYPE_ID + " = ? AND " + KEY_OWNER_ID + " = ? AND " + KEY_CREATOR_ID + " = ?",
                new String[]{String.valueOf(0), PreferenceHelper.getUserId(),
                        String.valueOf(49)},
                null,
                null,
                KEY_PUBLISHED_AT + " DESC");

        if (booksCursor.moveToFirst()) {
            resultBooks = new ArrayList<Book>();
            for (int i = 0; i < booksCursor.getCount(); ++i) {
                booksCursor.moveToPosition(i);
                final Book currentBook = BooksTable.convertCursorToBookInfo(booksCursor);
                resultBooks.add(currentBook);
            }
        }

        booksCursor.close();
        collection.setBooks(resultBooks);
        return collection;
    }


    /**
     * Used to get book info from DB by book Id.
     *
     * @param db SQLiteDatabase instance
     * @param bId   int
     * @return {@code Book} in case of success, otherwise {@code null}
     */
    public static Book getBookDetails(final SQLiteDatabase db, final int bId) {
        Book book = null;

        // Selects by book_id alone, with no owner condition. If several rows match, only the first
        // one the cursor returns is mapped.
        final Cursor bookCursor = db.query(BooksTable.DATABASE_TABLE_BOOKS,
                null,
                KEY_BOOK_ID + " = ?",
                new String[]{String.valueOf(bId)},
                null,
                null,
                null);

        if (bookCursor.moveToFirst()) {
            // The cursor is closed right after the row is read, before the detail tables are
            // queried.
            book = BooksTable.convertCursorToBookInfo(bookCursor);
            bookCursor.close();
            // Each detail collection is loaded with the same book id and attached to the Book.
            book.setBookProgress(BookProgressTable.getProgressByBookId(db, bId));
            book.setImages(BookImagesTable.getBookImages(db, bId));
            book.setChaptersCollection(BookChaptersTable.getBookChapters(db, bId));
            book.setBookmarksCollection(BookBookmarksTable.getBookmarks(db, bId));
            book.setQuestionsCollection(BookQuestionsTable.getQuestions(db, bId));
            book.setSupplimentsCollection(BookSupplementsTable.getSupplementsByBookId(db, bId));
        } else {
            // No matching row: the cursor is closed and null is returned.
            bookCursor.close();
        }

        return book;
    }

    /**
     * Searches books by title.
     *
     * @param db         SQLiteDatabase instance
     * @param searchTitle String
     * @return {@code BooksCollection}
     */
    public static BooksCollection searchForBooks(final SQLiteDatabase db, final String searchTitle) {
        // Starts with an empty collection, so the method never returns null. When nothing matches,
        // the returned collection has no book list set.
        BooksCollection collection = new BooksCollection();

        // The title is wrapped in % signs, so it matches anywhere within the title. An empty
        // search string matches every non-null title, and any % or _ in the search text act as
        // wildcards.
        final Cursor searchedCursor = db.rawQuery("SELECT * FROM "
                + DATABASE_TABLE_BOOKS
                + " WHERE "
                + KEY_TITLE
                + " LIKE ?"
                + " AND "
                + KEY_OWNER_ID
                + " = "
                + PreferenceHelper.getUserId(), new String[]{"%" + searchTitle + "%"});

        if (searchedCursor.moveToFirst()) {
            collection = new BooksCollection();
            collection.setBooks(BooksTable.convertCursorToBookList(searchedCursor));
        }

        searchedCursor.close();
        return collection;
    }

    /**
     * Used to delete book by Id.
     *
     * @param db SQLiteDatabase instance
     * @param bId int
     * @return {@code true} if book have been successfully removed, otherwise {@code false}
     */
    public static boolean removeBookById(final SQLiteDatabase db, final int bId) {
        // delete returns the number of removed rows, so the result is true only if the current
        // user had this book.
        final boolean result = db.delete(BooksTable.DATABASE_TABLE_BOOKS,
                KEY_BOOK_ID + " = ? AND " + KEY_OWNER_ID + " = ?",
                new String[]{String.valueOf(bId), PreferenceHelper.getUserId()}) > 0;
        // Detail rows are cleared only after a book row was actually deleted, keyed by the same
        // book id.
        if (result) {
            BookProgressTable.removeProgressByBookId(db, bId);
            BookImagesTable.removeImagesByBookId(db, bId);
            BookChaptersTable.removeChaptersByBookId(db, bId);
            BookBookmarksTable.removeBookmarksByBookId(db, bId);
            BookQuestionsTable.removeQuestionsByBookId(db, bId);
            BookSupplementsTable.removeSupplementsByBookId(db, bId);
        }
        return result;
    }

    /**
     * Creates list of books from database entries.
     *
     * @param c {@code Cursor}
     * @return List<Book>
     */
    private static List<Book> convertCursorToBookList(final Cursor c) {
        // Walks from index 0 to getCount() - 1 whatever the cursor's current position is. The
        // callers' moveToFirst only guards against an empty result.
        final List<Book> booksList = new ArrayList<Book>();
        for (int i = 0, n = c.getCount(); i < n; ++i) {
            c.moveToPosition(i);
            final Book currentBook = BooksTable.convertCursorToBookInfo(c);
            booksList.add(currentBook);
        }

        return booksList;
    }

    /**
     * Converts {@code Cursor} to {@code Book} object.
     *
     * @param c {@code Cursor}
     * @return {@code Book}
     */
    private static Book convertCursorToBookInfo(final Cursor c) {
        // Reads the row the cursor is on, finding each column by name. Flags are true only when
        // the stored value is exactly 1. related_book_id is read as a string although it is
        // declared INTEGER, and price is read as a float from a REAL column.
        final Book book = new Book();
        book.setId(c.getInt(c.getColumnIndex(KEY_BOOK_ID)));
        book.setCategoryId(c.getInt(c.getColumnIndex(KEY_CATEGORY_ID)));
        book.setCreatorId(c.getInt(c.getColumnIndex(KEY_CREATOR_ID)));
        book.setChargeableBookId(c.getInt(c.getColumnIndex(KEY_CHARGEABLE_BOOK_ID)));
        book.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
        book.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
        book.setPrice(c.getFloat(c.getColumnIndex(KEY_PRICE)));
        book.setProductId(c.getString(c.getColumnIndex(KEY_PRODUCT_ID)));
        book.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
        book.setUpdatedAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));
        book.setRelatedBookId(c.getString(c.getColumnIndex(KEY_RELATED_BOOK_ID)));
        book.setPublishedAt(c.getString(c.getColumnIndex(KEY_PUBLISHED_AT)));
        book.setCreatorName(c.getString(c.getColumnIndex(KEY_CREATOR_NAME)));
        book.setSupplementsUpdated(c.getString(c.getColumnIndex(KEY_SUPPLEMENT_UPDATED)));
        book.setLinkToAvatar(c.getString(c.getColumnIndex(KEY_AVATAR_LINK)));
        book.setEpubFileName(c.getString(c.getColumnIndex(KEY_EPUB_FILENAME)));
        book.setLeadersMaterial(c.getInt(c.getColumnIndex(KEY_IS_LEADERS_MATERIAL)) == 1);
        book.setRecommended(c.getInt(c.getColumnIndex(KEY_IS_RECOMMENDED)) == 1);
        book.setHasDraft(c.getInt(c.getColumnIndex(KEY_HAS_DRAFT)) == 1);
        book.setBookLoaded(c.getInt(c.getColumnIndex(KEY_IS_LOADED)) == 1);
        book.setIsFavorite(c.getInt(c.getColumnIndex(KEY_IS_FAVORITE)) == 1);
        book.setDemo(c.getInt(c.getColumnIndex(KEY_IS_DEMO)) == 1);
        book.setChargeable(c.getInt(c.getColumnIndex(KEY_IS_CHARGEABLE)) == 1);
        book.setContentType(c.getInt(c.getColumnIndex(KEY_CONTENT_TYPE_ID)));

        return book;
    }
}
