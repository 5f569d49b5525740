/*
 * Static helpers over the book_answers SQLite table, which holds users' written answers to book
 * questions along with two flags, is_deleted and is_sync. Every query except removeDeleted filters
 * on a user id, normally the current one from PreferenceHelper. updateAnswer inserts or updates a
 * row, and removeAnswerByQuestionId either deletes rows or clears is_sync. markAsDeleted flags a
 * whole book, and removeDeleted purges rows whose two flags are both 1. The two getOffline queries
 * pick rows by answer_id 0 or by is_sync 0.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.QuestionAnswer;

import java.util.ArrayList;
import java.util.List;

public final class BookAnswersTable implements BaseColumns, DatabaseConstants
{

    private static final String KEY_ANSWER_ID = "answer_id";
    private static final String KEY_QUESTION_ID = "question_id";
    private static final String KEY_ANSWER_TEXT = "answer_text";

    /**
     * _ID is a local auto-increment key, separate from answer_id, which is copied from
     * QuestionAnswer.getId(). The flags are stored as INTEGER 0 or 1, and the timestamps as TEXT.
     */
    public static final String DATABASE_CREATE_BOOK_ANSWERS = "CREATE TABLE " + "book_answers" + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_ANSWER_ID + " INTEGER, "
            + "book_id" + " INTEGER, "
            + KEY_QUESTION_ID + " INTEGER, "
            + "uid" + " INTEGER, "
            + "created_at" + " TEXT, "
            + "updated_at" + " TEXT, "
            + "is_deleted" + " INTEGER, "
            + "is_sync" + " INTEGER, "
            + KEY_ANSWER_TEXT + " TEXT"
            + ");";


    /**
     * Upsert keyed on question and current user. The presence check uses answer.getQuestionId(),
     * while the update's WHERE clause uses the questionId argument. An update leaves is_sync
     * unchanged, a new row starts with is_sync 1, and is_deleted is set to 0 in both cases. A null
     * answer deletes rows through the online branch of removeAnswerByQuestionId and returns false.
     */
    public static boolean updateAnswer(SQLiteDatabase db, QuestionAnswer answer, int questionId, int bookId)
    {
        if (answer != null) {
            final String userId = PreferenceHelper.getUserId();

            ContentValues initialValues = new ContentValues();
            initialValues.put("book_id", bookId);
            initialValues.put(KEY_QUESTION_ID, answer.getQuestionId());
            initialValues.put(KEY_ANSWER_ID, answer.getId());
            initialValues.put("uid", answer.getUserId());
            initialValues.put(KEY_ANSWER_TEXT, answer.getAnswer());
            initialValues.put("created_at", answer.getCreatedAt());
            initialValues.put("updated_at", answer.getUpdatedAt());

            initialValues.put("is_deleted", 0);

            if (isAnswerPresent(db, answer.getQuestionId(), userId)) {
                return db.update("book_answers", initialValues,
                        KEY_QUESTION_ID + " = ? AND " + "uid" + " = ?",
                        new String[]{String.valueOf(questionId), userId}) > 0;
            } else {
                initialValues.put("is_sync", 1);

                return db.insert("book_answers", null, initialValues) > 0;
            }
        } else {
            removeAnswerByQuestionId(db, questionId, true);
            return false;
        }
    }

    /**
     * True if at least one row matches; the cursor is closed before the result is returned.
     */
    private static boolean isAnswerPresent(SQLiteDatabase db, int qId, String uId)
    {
        final Cursor c = db.query("book_answers", null,
                KEY_QUESTION_ID + " = ? AND " + "uid" + " = ?", new String[]{String.valueOf(qId), uId},
                null, null, null);

        final boolean isPresent = c.moveToFirst();
        c.close();

        return isPresent;
    }

    /**
     * Soft delete: sets is_deleted to 1 on every row of the book for the current user.
     * removeDeleted later removes only those rows that also have is_sync 1.
     */
    public static boolean markAsDeleted(SQLiteDatabase db, int bId)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("is_deleted", 1);

        return db.update("book_answers", initialValues,
                "book_id" + " = ? AND " + "uid" + " = ?",
                new String[]{String.valueOf(bId), PreferenceHelper.getUserId()}) > 0;
    }

    /**
     * Rows whose is_sync was cleared by an offline removal are skipped, so they read as no answer.
     * With several matches the cursor's first row is used, and null means there is no match.
     */
    public static QuestionAnswer getAnswerByQuestionId(SQLiteDatabase db, int qId)
    {
        QuestionAnswer answer = null;

        final Cursor c = db.query("book_answers", null,
                KEY_QUESTION_ID + " = ? AND " + "uid" + " = ? AND " + "is_sync" + " = ?",
                new String[]{String.valueOf(qId), PreferenceHelper.getUserId(), String.valueOf(1)},
                null, null, null);

        final boolean isFull = c.moveToFirst();
        if (isFull) {
            answer = convertCursorToAnswer(c);
        }

        c.close();

        return answer;
    }

    /**
     * Has no user filter, so it purges flagged rows of every user; returns true if at least one
     * row was deleted.
     */
    public static boolean removeDeleted(SQLiteDatabase db)
    {

        return db.delete("book_answers", "is_deleted" + " = ? AND " + "is_sync" + " = ?",
                new String[]{String.valueOf(1), String.valueOf(1)}) > 0;

    }

    public static boolean removeAnswerById(SQLiteDatabase db, int aId)
    {
        return db.delete("book_answers", KEY_ANSWER_ID + " = ? AND " + "uid" + " = ?",
                new String[]{String.valueOf(aId), PreferenceHelper.getUserId()}) > 0;
    }


    /**
     * Online: rows with answer_id 0 survive, and only rows with a nonzero answer_id are deleted.
     * Offline: nothing is deleted; is_sync goes from 1 to 0, which hides the row from
     * getAnswerByQuestionId and lists it in getOfflineDeletedAnswers.
     */
    public static boolean removeAnswerByQuestionId(SQLiteDatabase db, int qId, boolean isOnline)
    {
        if (isOnline) {
            return db.delete("book_answers",
                    KEY_QUESTION_ID + " = ? AND " + "uid" + " = ? AND " + KEY_ANSWER_ID + " != ?",
                    new String[]{String.valueOf(qId), PreferenceHelper.getUserId(), String.valueOf(0)}) > 0;
        } else {
            ContentValues cv = new ContentValues();
            cv.put("is_sync", 0);

            return db.update("book_answers", cv,
                    KEY_QUESTION_ID + " = ? AND " + "uid" + " = ? AND " + "is_sync" + " = ?",
                    new String[]{String.valueOf(qId), PreferenceHelper.getUserId(), String.valueOf(1)}) > 0;
        }
    }

    /**
     * Returns null, not an empty list, when no row with answer_id 0 exists for the current user.
     */
    public static List<QuestionAnswer> getOfflineAnswers(SQLiteDatabase db)
    {
        List<QuestionAnswer> answers = null;

        final Cursor c = db.query("book_answers", null,
                KEY_ANSWER_ID + " = ? AND " + "uid" + " = ?", new String[]{String.valueOf(0), PreferenceHelper.getUserId()},
                null, null, null);

        final boolean isFull = c.moveToFirst();
        if (isFull) {
            answers = new ArrayList<QuestionAnswer>();
            // Visits each row from 0 to getCount() - 1, turning each one into a QuestionAnswer.
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);

                answers.add(convertCursorToAnswer(c));
            }
        }
        c.close();

        return answers;
    }

    /**
     * Selects rows with is_sync 0 whatever their is_deleted value; returns null when there are
     * none.
     */
    public static List<QuestionAnswer> getOfflineDeletedAnswers(SQLiteDatabase db)
    {
        List<QuestionAnswer> answers = null;

        final Cursor c = db.query("book_answers", null,
                "is_sync" + " = ? AND " + "uid" + " = ?", new String[]{String.valueOf(0), PreferenceHelper.getUserId()},
                null, null, null);

        final boolean isFull = c.moveToFirst();
        if (isFull) {
            answers = new ArrayList<QuestionAnswer>();
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);

                answers.add(convertCursorToAnswer(c));
            }
        }
        c.close();

        return answers;
    }

    /**
     * Hard delete of every answer of the book for the current user, with no flag check.
     */
    public static boolean removeAnswersByBookId(SQLiteDatabase db, int bId)
    {
        return db.delete("book_answers", "book_id" + " = ? AND " + "uid" + " = ?",
                new String[]{String.valueOf(bId), PreferenceHelper.getUserId()}) > 0;
    }


    /**
     * Expects the cursor to sit on a row with all columns present, as the null projection in the
     * queries above provides. is_deleted and is_sync are not copied into the object.
     */
    private static QuestionAnswer convertCursorToAnswer(Cursor c)
    {
        final QuestionAnswer answer = new QuestionAnswer();

        answer.setId(c.getInt(c.getColumnIndex(KEY_ANSWER_ID)));
        answer.setUserId(c.getInt(c.getColumnIndex("uid")));
        answer.setBookId(c.getInt(c.getColumnIndex("book_id")));
        answer.setQuestionId(c.getInt(c.getColumnIndex(KEY_QUESTION_ID)));
        answer.setAnswer(c.getString(c.getColumnIndex(KEY_ANSWER_TEXT)));
        answer.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        answer.setUpdatedAt(c.getString(c.getColumnIndex("updated_at")));

        return answer;
    }
}
