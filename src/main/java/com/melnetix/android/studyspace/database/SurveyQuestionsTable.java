/*
 * Stores survey questions in the survey_questions table, using the s_question_id column rather
 * than _id as the key for every lookup, update and delete. updateQuestionsList upserts each
 * question and passes its answer and custom-answer lists to SurveyAnswersTable.
 * getQuestionsBySurveyId rebuilds SurveyQuestion objects and attaches their answers through the
 * same helper. The remove methods delete question rows by group, survey or question id, and
 * cascade to SurveyAnswersTable only when some row was deleted.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.objects.SurveyQuestion;

import java.util.ArrayList;
import java.util.List;

public final class SurveyQuestionsTable implements BaseColumns, DatabaseConstants {

    /**
     * There is no UNIQUE constraint on s_question_id, so one row per question id holds only
     * because updateQuestion checks for an existing row before inserting.
     */
    public static final String DATABASE_CREATE_SURVEY_QUESTIONS = "CREATE TABLE survey_questions (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "s_question_id INTEGER, " +
            "survey_id INTEGER, " +
            "group_id INTEGER, " +
            "question_title TEXT, " +
            "description TEXT, " +
            "pattern INTEGER, " +
            "answers_count INTEGER, " +
            "custom_answers_count INTEGER, " +
            "answer_count INTEGER);";

    private static final String KEY_SURVEY_QUESTION_ID = "s_question_id";
    private static final String KEY_SURVEY_ID = "survey_id";
    private static final String KEY_QUESTION_TITLE = "question_title";
    private static final String KEY_PATTERN = "pattern";
    private static final String KEY_ANSWERS_COUNT = "answers_count";
    private static final String KEY_CUSTOM_ANSWERS_COUNT = "custom_answers_count";
    private static final String KEY_ANSWER_COUNT = "answer_count";

    /*PUBLIC*/

    public static boolean updateQuestionsList(SQLiteDatabase db, List<SurveyQuestion> questionList, int surveyId) {

        // Each successful call adds one, up to three per question: the question row, its answers
        // and its custom answers. True means at least one of them wrote something, not that all
        // did.
        int updatedCount = 0;

        if (questionList != null && questionList.size() > 0) {
            for (SurveyQuestion question : questionList) {
                if (SurveyQuestionsTable.updateQuestion(db, question))
                    updatedCount += 1;

                if (SurveyAnswersTable.updateAnswersList(db, question.getAnswers()))
                    updatedCount += 1;

                if (SurveyAnswersTable.updateCustomAnswersList(db, question.getCustomSurveyAnswers()))
                    updatedCount += 1;
            }
        } else {
            // A null or empty list clears the survey's stored questions and, if any were deleted,
            // their answers, and the method then returns false. A non-empty list deletes nothing,
            // so questions missing from it stay stored.
            removeQuestionBySurveyId(db, surveyId);
        }

        return (updatedCount > 0);
    }

    public static boolean updateQuestion(SQLiteDatabase db, SurveyQuestion question) {

        boolean success = true;

        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_SURVEY_QUESTION_ID, question.getId());
        initialValues.put(KEY_SURVEY_ID, question.getSurveyId());
        initialValues.put("group_id", question.getGroupId());
        initialValues.put(KEY_QUESTION_TITLE, question.getTitle());
        initialValues.put("description", question.getDescription());
        initialValues.put(KEY_PATTERN, question.getPattern());
        initialValues.put(KEY_ANSWERS_COUNT, question.getAnswersCount());
        initialValues.put(KEY_CUSTOM_ANSWERS_COUNT, question.getCustomAnswersCount());
        initialValues.put(KEY_ANSWER_COUNT, question.getAnswerCount());

        // The upsert matches on s_question_id alone, without the survey id, so a question id seen
        // again under another survey rewrites the same row.
        if (isQuestionPresent(db, question.getId())) {
            if (db.update("survey_questions", initialValues, KEY_SURVEY_QUESTION_ID +" = ? ", new String[]{String.valueOf(question.getId())}) <= 0) {
                success = false;
            }
        } else {
            // insert returns the new row id, or -1 on error; _id autoincrements from 1, so 0 or
            // less counts as failure.
            if (db.insert("survey_questions", null, initialValues) <= 0) {
                success = false;
            }
        }

        return success;
    }

    static boolean isQuestionPresent(SQLiteDatabase db, int sqId) {

        Cursor question = db.query("survey_questions",
                        null,
                        KEY_SURVEY_QUESTION_ID + " = ?", new String[]{String.valueOf(sqId)}, null, null, null);

        // moveToFirst is false exactly when the query returned no rows, which makes this an
        // existence check.
        boolean isPresent = question.moveToFirst();

        question.close();
        return isPresent;
    }

    public static List<SurveyQuestion> getQuestionsBySurveyId(SQLiteDatabase db, int sId) {

        List<SurveyQuestion> questions = new ArrayList<>();

        // There is no ORDER BY, so questions come back in whatever order SQLite yields.
        Cursor questionsCursor = db.query("survey_questions",
                null,
                KEY_SURVEY_ID + " = ?", new String[]{String.valueOf(sId)}, null, null, null);

        boolean isPresent = questionsCursor.moveToFirst();

        if (isPresent) {
            SurveyQuestion question;
            for (int i = 0; i < questionsCursor.getCount(); i++) {
                questionsCursor.moveToPosition(i);
                question = convertCursorToQuestion(questionsCursor);

                // Answers are looked up by the s_question_id value that convertCursorToQuestion
                // placed in id, while this cursor is still open.
                question.setAnswers(SurveyAnswersTable.getAnswersByQuestionId(db, question.getId()));
                question.setCustomSurveyAnswers(SurveyAnswersTable.getCustomAnswersByQuestionId(db, question.getId()));

                questions.add(question);
            }
        }

        questionsCursor.close();
        return questions;
    }

    public static boolean removeQuestionsByGroupId(SQLiteDatabase db, int gId) {
        boolean success = true;

        // delete returns the number of rows removed. Answers are cleared only when at least one
        // question matched, so a group with no stored questions returns false and leaves answers
        // alone.
        if (db.delete("survey_questions", "group_id = ?", new String[]{String.valueOf(gId)}) > 0) {
            SurveyAnswersTable.removeAnswersByGroupId(db, gId);
        } else {
            success = false;
        }
        return success;
    }

    public static boolean removeQuestionBySurveyId(SQLiteDatabase db, int sId) {
        boolean success = true;

        // updateQuestionsList uses this to clear a survey whose question list came back empty.
        if (db.delete("survey_questions", KEY_SURVEY_ID + " = ?", new String[]{String.valueOf(sId)}) > 0) {
            SurveyAnswersTable.removeAnswersBySurveyId(db, sId);
        } else {
            success = false;
        }

        return success;
    }

    public static boolean removeQuestionById(SQLiteDatabase db, int qId) {
        boolean success = true;

        if (db.delete("survey_questions", KEY_SURVEY_QUESTION_ID + " = ?", new String[]{String.valueOf(qId)}) > 0) {
            SurveyAnswersTable.removeAnswersByQuestionId(db, qId);
        } else {
            success = false;
        }

        return success;
    }

    /*PRIVATE*/

    private static SurveyQuestion convertCursorToQuestion(Cursor c) {
        // The cursor must already be on a row. The null projection in the callers' queries makes
        // every column read here present, and _id is not read back.
        SurveyQuestion question = new SurveyQuestion();

        question.setId(c.getInt(c.getColumnIndex(KEY_SURVEY_QUESTION_ID)));
        question.setSurveyId(c.getInt(c.getColumnIndex(KEY_SURVEY_ID)));
        question.setGroupId(c.getInt(c.getColumnIndex("group_id")));
        question.setTitle(c.getString(c.getColumnIndex(KEY_QUESTION_TITLE)));
        question.setDescription(c.getString(c.getColumnIndex("description")));
        question.setPattern(c.getInt(c.getColumnIndex(KEY_PATTERN)));
        question.setAnswersCount(c.getInt(c.getColumnIndex(KEY_ANSWERS_COUNT)));
        question.setCustomAnswersCount(c.getInt(c.getColumnIndex(KEY_CUSTOM_ANSWERS_COUNT)));
        question.setAnswerCount(c.getInt(c.getColumnIndex(KEY_ANSWER_COUNT)));

        return question;
    }
}
