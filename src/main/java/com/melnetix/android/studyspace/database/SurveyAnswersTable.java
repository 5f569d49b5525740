/*
 * Caches survey answers in a local SQLite table that holds two kinds side by side. Regular answers
 * carry vote counts and are looked up without regard to owner; custom answers are written by users
 * and matched per owner. The two list writers push each answer through updateAnswer with the
 * is_custom flag, which picks the matching lookup to choose insert or update. The readers return
 * regular answers for a question from any owner, and custom answers only for the current owner.
 * The removal methods delete by group, survey, question or answer id across owners and both kinds.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.SurveyAnswer;

import java.util.ArrayList;
import java.util.List;

public final class SurveyAnswersTable implements BaseColumns, DatabaseConstants {
    /**
     * is_custom holds 1 for custom answers and 0 for regular ones. voters_count is filled only for
     * regular answers, while created_at and uid are filled only for custom ones.
     */
    public static final String DATABASE_CREATE_SURVEY_ANSWERS = "CREATE TABLE survey_answers ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "s_answer_id INTEGER, s_question_id INTEGER, "
            + "survey_id INTEGER, group_id INTEGER, "
            + "answer_content TEXT, is_custom"
            + " INTEGER, created_at TEXT, owner_id INTEGER, "
            + "uid INTEGER, voters_count INTEGER);";

    private static final String TABLE_SURVEY_ANSWERS = "survey_answers";

    private static final String KEY_SURVEY_ANSWER_ID = "s_answer_id";
    private static final String KEY_SURVEY_QUESTION_ID = "s_question_id";
    private static final String KEY_SURVEY_ID = "survey_id";
    private static final String KEY_ANSWER_CONTENT = "answer_content";
    private static final String KEY_IS_CUSTOM = "is_custom";
    private static final String KEY_VOTERS_COUNT = "voters_count";

    /**
     * True if at least one answer was written; an empty list gives false. Every answer is stored
     * as a regular, non-custom one.
     */
    public static boolean updateAnswersList(SQLiteDatabase db, List<SurveyAnswer> answers) {
        boolean result = false;
        int updatedCount = 0;
        for (SurveyAnswer answer : answers) {
            if(updateAnswer(db, answer, false))
                updatedCount++;
        }
        if (updatedCount > 0)
            result = true;
        return result;
    }

    /**
     * Same result rule as updateAnswersList, but each answer is stored as custom and matched to
     * the current owner.
     */
    public static boolean updateCustomAnswersList(SQLiteDatabase db, List<SurveyAnswer> customAnswers) {
        boolean result = true;
        int updatedCount = 0;
        for (SurveyAnswer answer : customAnswers) {
            if(updateAnswer(db, answer, true))
                updatedCount++;
        }
        if (updatedCount <= 0)
            result = false;
        return result;
    }

    /**
     * owner_id is stamped on every row, but only custom answers use it to look up and update. A
     * regular answer matches any row with the same s_answer_id.
     */
    private static boolean updateAnswer(SQLiteDatabase db, SurveyAnswer answer, boolean isCustom) {
        boolean isUpdated;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SURVEY_ANSWER_ID, answer.getId());
        initialValues.put(KEY_SURVEY_QUESTION_ID, answer.getSurveyQuestionId());
        initialValues.put("group_id", answer.getGroupId());
        initialValues.put(KEY_SURVEY_ID, answer.getSurveyId());
        initialValues.put(KEY_ANSWER_CONTENT, answer.getContent());
        // The boolean is stored as 1 or 0, which is what the is_custom filters in the readers
        // compare against.
        initialValues.put(KEY_IS_CUSTOM, isCustom);
        initialValues.put("owner_id", PreferenceHelper.getUserId());
        if (isCustom) {
            initialValues.put("created_at", answer.getCreatedAt());
            initialValues.put("uid", answer.getUserId());
        } else {
            initialValues.put(KEY_VOTERS_COUNT, answer.getVotersCount());
        }
        if (isAnswerPresent(db, answer.getId(), isCustom)) {
            if (isCustom)
                isUpdated = db.update(TABLE_SURVEY_ANSWERS, initialValues, KEY_SURVEY_ANSWER_ID + " = ? AND owner_id = ?",
                        new String[]{String.valueOf(answer.getId()), String.valueOf(PreferenceHelper.getUserId())}) > 0;
            else
                isUpdated = db.update(TABLE_SURVEY_ANSWERS, initialValues, KEY_SURVEY_ANSWER_ID + " = ? ",
                        new String[]{String.valueOf(answer.getId())}) > 0;
        } else {
            isUpdated = db.insert(TABLE_SURVEY_ANSWERS, null, initialValues) > 0;
        }
        return isUpdated;
    }

    /**
     * Mirrors the two match rules of updateAnswer, so the presence check and the following update
     * target the same rows.
     */
    private static boolean isAnswerPresent (SQLiteDatabase db, int saId, boolean isCustom) {
        Cursor cursor;
        if (isCustom) {
            cursor = db.query(TABLE_SURVEY_ANSWERS, null, KEY_SURVEY_ANSWER_ID + " = ? AND owner_id = ?",
                    new String[] {String.valueOf(saId), String.valueOf(PreferenceHelper.getUserId())}, null, null, null);
        } else {
            cursor = db.query(TABLE_SURVEY_ANSWERS, null, KEY_SURVEY_ANSWER_ID + " = ?",
                    new String[]{String.valueOf(saId)}, null, null, null);
        }
        boolean isPresent = cursor.moveToFirst();
        cursor.close();
        return isPresent;
    }

    /**
     * Returns an empty list, never null, when the question has no regular answers; no owner filter
     * is applied.
     */
    public static List<SurveyAnswer> getAnswersByQuestionId(SQLiteDatabase db, int qId) {
        List<SurveyAnswer> surveyAnswerList = new ArrayList<>();
        Cursor answersCursor = db.query(TABLE_SURVEY_ANSWERS, null, KEY_SURVEY_QUESTION_ID + " = ? AND " + KEY_IS_CUSTOM + " = ?",
                new String[]{String.valueOf(qId), String.valueOf(0)}, null, null, null);
        boolean isPresent = answersCursor.moveToFirst();
        if(isPresent){
            surveyAnswerList = convertCursorToAnswers(answersCursor);
        }
        answersCursor.close();
        return surveyAnswerList;
    }

    /**
     * Returns only the current owner's custom answers, or an empty list if there are none.
     */
    public static List<SurveyAnswer> getCustomAnswersByQuestionId(SQLiteDatabase db, int qId) {
        List<SurveyAnswer> surveyAnswerList = new ArrayList<>();
        Cursor answersCursor = db.query(TABLE_SURVEY_ANSWERS, null, KEY_SURVEY_QUESTION_ID + " = ? AND "
                + KEY_IS_CUSTOM + " = ? AND owner_id = ?",
                new String[]{String.valueOf(qId), String.valueOf(1), PreferenceHelper.getUserId()}, null, null, null);
        boolean isPresent = answersCursor.moveToFirst();
        if(isPresent){
            surveyAnswerList = convertCursorToAnswers(answersCursor);
        }
        answersCursor.close();
        return surveyAnswerList;
    }

    /**
     * Matches on group_id alone, so regular and custom answers of every owner are removed; true
     * only if at least one row was deleted.
     */
    public static boolean removeAnswersByGroupId(SQLiteDatabase db, int gId) {
        return db.delete(TABLE_SURVEY_ANSWERS, "group_id = ?", new String[]{String.valueOf(gId)})
                > 0;
    }

    public static boolean removeAnswersBySurveyId(SQLiteDatabase db, int sId) {
        return db.delete(TABLE_SURVEY_ANSWERS, KEY_SURVEY_ID + " = ?", new String[]{String.valueOf(sId)})
                > 0;
    }

    public static boolean removeAnswersByQuestionId(SQLiteDatabase db, int qId) {
        return db.delete(TABLE_SURVEY_ANSWERS, KEY_SURVEY_QUESTION_ID + " = ?", new String[]{String.valueOf(qId)})
                > 0;
    }

    /**
     * Matches s_answer_id without checking is_custom or owner, so a regular and a custom answer
     * sharing an id are both removed.
     */
    public static boolean removeAnswerById(SQLiteDatabase db, int saId) {
        return db.delete(TABLE_SURVEY_ANSWERS, KEY_SURVEY_ANSWER_ID + " = ?", new String[]{String.valueOf(saId)})
                > 0;
    }

    /**
     * Callers have already checked that the cursor is non-empty; each row is positioned with
     * moveToPosition before conversion.
     */
    private static List<SurveyAnswer> convertCursorToAnswers(Cursor c){
        List<SurveyAnswer> surveyAnswerList = new ArrayList<>();
        for(int i=0; i < c.getCount(); i++){
            c.moveToPosition(i);
            surveyAnswerList.add(convertCursorToAnswer(c));
        }
        return surveyAnswerList;
    }

    /**
     * Reads the fields of both kinds for every row; group_id, survey_id and owner_id are not
     * copied back.
     */
    private static SurveyAnswer convertCursorToAnswer(Cursor c){
        SurveyAnswer surveyAnswer = new SurveyAnswer();
        surveyAnswer.setId(c.getInt(c.getColumnIndex(KEY_SURVEY_ANSWER_ID)));
        surveyAnswer.setSurveyQuestionId(c.getInt(c.getColumnIndex(KEY_SURVEY_QUESTION_ID)));
        surveyAnswer.setContent(c.getString(c.getColumnIndex(KEY_ANSWER_CONTENT)));
        surveyAnswer.setVotersCount(c.getInt(c.getColumnIndex(KEY_VOTERS_COUNT)));
        surveyAnswer.setCustomAnswer(c.getInt(c.getColumnIndex(KEY_IS_CUSTOM)) == 1);
        surveyAnswer.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        surveyAnswer.setUserId(c.getInt(c.getColumnIndex("uid")));
        return surveyAnswer;
    }
}
