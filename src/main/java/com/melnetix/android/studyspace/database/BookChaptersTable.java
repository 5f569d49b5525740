/*
 * Stores each book's chapter list locally, one row per book_id and chapter_id pair, with no user
 * column, so reads and writes are keyed by book alone. updateBookChapters writes a server result
 * by calling BooksTable.setBookAsLoaded and then upserting each chapter, or clears the book's
 * chapters when the result is null or empty. getBookChapters reads them back through the cursor
 * converters.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.collections.ChapterCollection;
import com.melnetix.android.studyspace.objects.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines and manages the "book_chapters" table.
 */
public final class BookChaptersTable implements BaseColumns, DatabaseConstants {

    /**
     * SQL statement to create the "book_chapters" table.
     */
    public static final String DATABASE_CREATE_BOOK_CHAPTERS = "CREATE TABLE book_chapters (_id INTEGER PRIMARY KEY AUTOINCREMENT, chapter_id TEXT, book_id INTEGER, chapter_index INTEGER, paragraph_count INTEGER, level INTEGER, title TEXT, chapter_text TEXT, has_questions INTEGER);";

    // Non-public constants.
    private static final String KEY_CHAPTER_ID = "chapter_id";
    private static final String KEY_INDEX = "chapter_index";
    private static final String KEY_PARAGRAPH_COUNT = "paragraph_count";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_CHAPTER_TEXT = "chapter_text";
    private static final String KEY_HAS_QUESTIONS = "has_questions";

    /**
     * Returns true when at least one chapter was written, or, for a null or empty collection, when
     * any rows were deleted.
     */
    public static boolean updateBookChapters(SQLiteDatabase db, ChapterCollection chapters, int bookId) {
        boolean isUpdated = false;

        if (null != chapters && chapters.getChapters().size() > 0) {
            // The book is flagged as loaded before its chapters are written, and only in this
            // non-empty branch.
            BooksTable.setBookAsLoaded(db, bookId, true);

            // Rows for chapters missing from this collection are left in place; only the empty
            // case removes rows.
            for (Chapter chapter : chapters.getChapters()) {
                if (updateBookChapter(db, chapter, bookId)) {
                    isUpdated = true;
                }
            }

        } else {
            // A null or empty collection removes every chapter of the book and does not touch the
            // loaded flag.
            isUpdated = removeChaptersByBookId(db, bookId);
        }

        return isUpdated;
    }

    /**
     * Looks the chapter up by book id and chapter id, inserts it if absent and otherwise updates
     * that row; returns false when the insert fails (-1) or the update matches nothing.
     */
    private static boolean updateBookChapter(SQLiteDatabase db, Chapter chapter, int bookId) {
        boolean isUpdated = true;
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_CHAPTER_ID, chapter.getId());
        initialValues.put("book_id", bookId);
        initialValues.put(KEY_INDEX, chapter.getIndex());
        initialValues.put(KEY_PARAGRAPH_COUNT, chapter.getParagraphCount());
        initialValues.put(KEY_LEVEL, chapter.getLevel());
        initialValues.put("title", chapter.getTitle());
        initialValues.put(KEY_CHAPTER_TEXT, chapter.getChapterText());
        // Stored as a Boolean, which SQLite keeps as 1 or 0; convertCursorToChapter reads it back
        // by comparing with 1.
        initialValues.put(KEY_HAS_QUESTIONS, chapter.isHasQuestions());

        if (!isChapterPresent(db, chapter.getId(), bookId)) {
            if (db.insert("book_chapters", null, initialValues) <= 0) {
                isUpdated = false;
            }
        } else {
            if (db.update("book_chapters", initialValues, "book_id = ? AND " + KEY_CHAPTER_ID + " = ?",
                    new String[] {String.valueOf(bookId), chapter.getId()}) <= 0) {
                isUpdated = false;
            }
        }

        return isUpdated;
    }

    private static boolean isChapterPresent(SQLiteDatabase db, String chapterId, int bookId) {
        boolean isPresent = false;

        // chapter_id is a TEXT column, so the id is compared as a string.
        Cursor chapterCursor = db.query("book_chapters", null, "book_id = ? AND " + KEY_CHAPTER_ID + " = ?",
                new String[] {String.valueOf(bookId), chapterId}, null, null, null);

        if (chapterCursor.moveToFirst()) {
            isPresent = true;
        }
        chapterCursor.close();

        return isPresent;
    }

    /**
     * Gets all chapters of the book
     * @param db Database
     * @param bId Book id
     * @return Collection of Chapter objects
     */
    public static ChapterCollection getBookChapters(SQLiteDatabase db, int bId) {
        // Stays null, not empty, when the book has no chapters.
        ChapterCollection chapterCollection = null;

        // No sort order is given, so rows come back in SQLite's order rather than by
        // chapter_index.
        Cursor chaptersCursor = db.query("book_chapters", null, "book_id = ?",
                new String[] {String.valueOf(bId)}, null, null, null);

        if (chaptersCursor.moveToFirst()) {
            chapterCollection = new ChapterCollection();
            chapterCollection.setChapters(convertCursorToChapters(chaptersCursor));
        }
        chaptersCursor.close();

        return chapterCollection;
    }

    /**
     * Removes all chapters of the book
     * @param db Database
     * @param bId Book id
     */
    public static boolean removeChaptersByBookId(SQLiteDatabase db, int bId) {
        return db.delete("book_chapters", "book_id = ?",
                new String[]{String.valueOf(bId)}) > 0;
    }

    /**
     * Reads collection of chapters from cursor
     * @param c Cursor
     */
    private static List<Chapter> convertCursorToChapters(Cursor c) {
        List<Chapter> bookChapters = new ArrayList<>();

        // Visits each position explicitly, so the cursor's starting position does not matter.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            bookChapters.add(convertCursorToChapter(c));
        }

        return bookChapters;
    }

    /**
     * Reads chapter from cursor
     * @param c Cursor
     * @return Chapter object
     */
    private static Chapter convertCursorToChapter(Cursor c) {
        Chapter chapter = new Chapter();

        // chapter_id is read with getString to match its TEXT column.
        chapter.setId(c.getString(c.getColumnIndex(KEY_CHAPTER_ID)));
        chapter.setIndex(c.getInt(c.getColumnIndex(KEY_INDEX)));
        chapter.setParagraphCount(c.getInt(c.getColumnIndex(KEY_PARAGRAPH_COUNT)));
        chapter.setLevel(c.getInt(c.getColumnIndex(KEY_LEVEL)));
        chapter.setTitle(c.getString(c.getColumnIndex("title")));
        chapter.setChapterText(c.getString(c.getColumnIndex(KEY_CHAPTER_TEXT)));
        chapter.setHasQuestions(1 == c.getInt(c.getColumnIndex(KEY_HAS_QUESTIONS)));

        return chapter;
    }
}
