/*
 * Caches the current user's surveys in the surveys table, with each read, write and delete scoped
 * by owner_id from PreferenceHelper.getUserId(), so several users' copies of one survey can
 * coexist. updateSurveysList syncs the whole list by mark and sweep: it marks all of the user's
 * rows deleted, upserts each incoming survey, which clears the mark, then deletes rows still
 * marked. updateSurveyDetails stores one survey's questions through SurveyQuestionsTable and then
 * its row, flagged as cached, and getSurveyDetailsById reads both back. The remove methods drop
 * the user's rows and clear shared questions once no owner still holds the survey or group.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.Survey;
import com.melnetix.android.studyspace.objects.SurveyDetailsCollection;

import java.util.ArrayList;
import java.util.List;

public final class SurveysTable implements BaseColumns, DatabaseConstants {

    /**
     * There is no unique key on survey_id and owner_id, so one row per pair holds only because
     * updateSurvey checks isSurveyPresent before inserting.
     */
    public static final String DATABASE_CREATE_SURVEYS = "CREATE TABLE surveys" +
            " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "survey_id INTEGER, " +
            "title TEXT, " +
            "group_id INTEGER, " +
            "author_id INTEGER, " +
            "group_name TEXT, " +
            "description TEXT, " +
            "start_at TEXT, " +
            "stop_at TEXT, " +
            "questions_count INTEGER, " +
            "voters_count INTEGER, " +
            "created_at TEXT, " +
            "updated_at TEXT, " +
            "is_available INTEGER, " +
            "is_closed INTEGER, " +
            "owner_id INTEGER, " +
            "is_cached INTEGER, " +
            "is_deleted INTEGER, " +
            "author_name TEXT, " +
            "can_vote INTEGER" +
            ");";

    private static final String KEY_AUTHOR_NAME = "author_name";
    private static final String KEY_QUESTIONS_COUNT = "questions_count";
    private static final String KEY_VOTERS_COUNT = "voters_count";
    private static final String KEY_SURVEY_ID = "survey_id";
    private static final String KEY_AUTHOR_ID = "author_id";
    private static final String KEY_START_AT = "start_at";
    private static final String KEY_STOP_AT = "stop_at";
    private static final String KEY_IS_AVAILABLE = "is_available";
    private static final String KEY_IS_CACHED = "is_cached";
    private static final String KEY_IS_CLOSED = "is_closed";
    private static final String KEY_GROUP_NAME = "group_name";
    private static final String KEY_CAN_VOTE = "can_vote";

    public static boolean updateSurveysList(SQLiteDatabase db, List<Survey> surveysList) {

        boolean result = false;
        int updatedCount = 0;

        // These three steps must run in this order: each upsert writes is_deleted 0, so the sweep
        // drops every row of this user that no upsert rewrote, including surveys absent from
        // surveysList. An empty list removes all of the user's surveys and returns false. The list
        // must not be null, since the loop iterates it directly.
        SurveysTable.markAsDeleted(db);

        for (Survey survey : surveysList) {
            // Passing false, false means a list sync never writes is_cached or updated_at, so
            // values left by a details save survive a list refresh.
            if (SurveysTable.updateSurvey(db, survey, false, false))
                updatedCount += 1;
        }

        SurveysTable.removeDeleted(db);

        if (updatedCount > 0) result = true;

        return result;
    }

    private static boolean updateSurvey(SQLiteDatabase db, Survey survey, boolean isUpdating, boolean isDetails) {

        boolean success = true;
        ContentValues initialValues = new ContentValues();

        initialValues.put("owner_id", PreferenceHelper.getUserId());
        initialValues.put(KEY_SURVEY_ID, survey.getId());
        initialValues.put("title", survey.getTitle());
        initialValues.put("group_id", survey.getGroupId());
        initialValues.put(KEY_AUTHOR_ID, survey.getAuthorId());
        // A blank group name, or the literal text null, is left out of the values, so an update
        // keeps the stored group_name and an insert leaves it NULL.
        if (!survey.getGroupName().isEmpty() && !survey.getGroupName().equals("null")) {
            initialValues.put(KEY_GROUP_NAME, survey.getGroupName());
        }
        initialValues.put("description", survey.getDescription());
        initialValues.put(KEY_START_AT, survey.getStartAt());
        initialValues.put(KEY_STOP_AT, survey.getStopAt());
        initialValues.put(KEY_QUESTIONS_COUNT, survey.getQuestionsCount());
        initialValues.put(KEY_VOTERS_COUNT, survey.getVotersCount());
        initialValues.put("created_at", survey.getCreatedAt());
        // Boolean flags go in through ContentValues, and convertCursorToSurvey reads them back by
        // comparing with 1.
        initialValues.put(KEY_IS_AVAILABLE, survey.isAvailable());
        initialValues.put(KEY_IS_CLOSED, survey.isClosed());
        initialValues.put(KEY_AUTHOR_NAME, survey.getAuthorName());
        initialValues.put(KEY_CAN_VOTE, survey.isCanVote());
        initialValues.put("is_deleted", 0);

        // is_cached and updated_at are written only to an existing row. A survey first inserted by
        // updateSurveyDetails is therefore not marked cached until a later details save finds it
        // present.
        if (isSurveyPresent(db, survey.getId())) {
            if (isDetails) initialValues.put(KEY_IS_CACHED, 1);
            if (isUpdating) initialValues.put("updated_at", survey.getUpdatedAt());

            // The update is scoped to this user's row, matching the isSurveyPresent check, so
            // another owner's copy of the same survey is untouched.
            if (db.update("surveys", initialValues, KEY_SURVEY_ID + " = ? AND owner_id = ?",
                    new String[]{String.valueOf(survey.getId()), PreferenceHelper.getUserId()}) <= 0) {

                success = false;
            }
        } else {
            if (db.insert("surveys", null, initialValues) <= 0) {
                success = false;
            }
        }

        return success;
    }

    public static boolean updateSurveyDetails(SQLiteDatabase db, SurveyDetailsCollection detailsCollection, boolean isUpdating) {

        int updatedCount = 0;

        // Questions are saved before the survey row. The survey id is passed so that an empty
        // question list clears that survey's stored questions. True means either step wrote
        // something.
        if (SurveyQuestionsTable.updateQuestionsList(db, detailsCollection.getQuestionList(), detailsCollection.getInfo().getId()))
            updatedCount += 1;

        if (SurveysTable.updateSurvey(db, detailsCollection.getInfo(), isUpdating, true))
            updatedCount += 1;

        return (updatedCount > 0);
    }

    static boolean isSurveyPresent(SQLiteDatabase db, int sId) {
        Cursor survey = db.query("surveys",
                null,
                KEY_SURVEY_ID + " = ? AND owner_id = ?", new String[]{String.valueOf(sId), PreferenceHelper.getUserId()}, null, null, null);

        boolean isPresent = survey.moveToFirst();

        survey.close();
        return isPresent;
    }

    public static List<Survey> getSurveyList(SQLiteDatabase db) {

        List<Survey> surveyList = new ArrayList<>();

        Cursor surveysCursor = db.query("surveys",
                null,
                "owner_id = ?",  new String[]{PreferenceHelper.getUserId()}, null, null, "created_at DESC");

        boolean isPresent = surveysCursor.moveToFirst();

        if (isPresent) {
            // The converter runs only on a non-empty cursor; otherwise the empty list created
            // above is returned.
            surveyList = convertCursorToSurveyList(surveysCursor);
        }
        surveysCursor.close();
        return surveyList;
    }

    private static void markAsDeleted(SQLiteDatabase db) {

        ContentValues initialValues = new ContentValues();
        initialValues.put("is_deleted", 1);

        // This marks every row of this user, cached ones included. updateSurveysList calls it and
        // must follow the upserts with removeDeleted.
        db.update("surveys", initialValues, "owner_id = ?", new String[]{PreferenceHelper.getUserId()});
    }

    private static void removeDeleted(SQLiteDatabase db) {
        // Only survey rows are deleted here; questions of swept surveys stay in survey_questions.
        db.delete("surveys", "is_deleted = ? AND owner_id = ?", new String[]{String.valueOf(1), PreferenceHelper.getUserId()});
    }

    static SurveyDetailsCollection getSurveyDetailsById(SQLiteDatabase db, int sId) {

        // If no row of this user matches, the collection is returned as constructed, with no info
        // or questions set by this method.
        SurveyDetailsCollection surveyDetails = new SurveyDetailsCollection();
        Cursor surveyCursor = db.query("surveys",
                null,
                KEY_SURVEY_ID + " = ? AND owner_id = ?", new String[]{String.valueOf(sId), PreferenceHelper.getUserId()}, null, null, null);

        boolean isPresent = surveyCursor.moveToFirst();

        if (isPresent) {
            surveyDetails.setInfo(convertCursorToSurvey(surveyCursor));
            // Questions are fetched by survey id alone, because survey_questions has no owner
            // column.
            surveyDetails.setQuestionList(SurveyQuestionsTable.getQuestionsBySurveyId(db, surveyDetails.getInfo().getId()));
        }

        surveyCursor.close();
        return surveyDetails;
    }

    public static int getNewSurveysCount(SQLiteDatabase db) {
        // COUNT(*) always yields exactly one row, aliased as count so it can be read by name. The
        // result is 0 when the user has no votable surveys.
        String sqlQuery = "SELECT COUNT(*) count from surveys"
                + " where owner_id = ?"
                + " AND " + KEY_CAN_VOTE + " = 1";

        Cursor rowsCount = db.rawQuery(sqlQuery, new String[]{PreferenceHelper.getUserId()});

        int newSurveysCount = 0;

        if (rowsCount.moveToFirst()) {
            newSurveysCount = rowsCount.getInt(rowsCount.getColumnIndex("count"));
        }
        rowsCount.close();
        return newSurveysCount;
    }

    /**
     * survey_questions has no owner column, so the follow-up delete, which clears the group's
     * questions for every user, runs only when a survey row of this user was deleted and no user
     * keeps a survey of the group.
     */
    public static boolean removeSurveysByGroupId(SQLiteDatabase db, int gId) {
        boolean success = true;

        if (db.delete("surveys",
                "group_id = ? AND owner_id = ?",
                new String[]{String.valueOf(gId), PreferenceHelper.getUserId()}) > 0) {

            if (DatabaseUtils.queryNumEntries(db, "surveys", "group_id = ?", new String[]{String.valueOf(gId)}) == 0)
                SurveyQuestionsTable.removeQuestionsByGroupId(db, gId);
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Questions and answers are removed only when this user's survey row was deleted and no other
     * user keeps the survey. False means no survey matched.
     */
    public static boolean removeSurveyById(SQLiteDatabase db, int sId) {
        boolean success = true;

        if (db.delete("surveys",
                KEY_SURVEY_ID + " = ? AND owner_id = ?",
                new String[]{String.valueOf(sId), PreferenceHelper.getUserId()}) > 0) {

            if (DatabaseUtils.queryNumEntries(db, "surveys", KEY_SURVEY_ID + " = ?", new String[]{String.valueOf(sId)}) == 0)
                SurveyQuestionsTable.removeQuestionBySurveyId(db, sId);
        } else {
            success = false;
        }

        return success;
    }

    /*PRIVATE*/

    private static List<Survey> convertCursorToSurveyList(Cursor c) {
        List<Survey> surveyList = new ArrayList<>();
        Survey survey;

        // Rows are reached by absolute position from 0, so the cursor's position on entry does not
        // matter.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            survey = convertCursorToSurvey(c);
            surveyList.add(survey);
        }
        return surveyList;
    }

    private static Survey convertCursorToSurvey(Cursor c) {

        // The cursor must be on a row. owner_id and is_deleted are not read back into the Survey.
        Survey survey = new Survey();

        survey.setId(c.getInt(c.getColumnIndex(KEY_SURVEY_ID)));
        survey.setTitle(c.getString(c.getColumnIndex("title")));
        survey.setGroupId(c.getInt(c.getColumnIndex("group_id")));
        survey.setAuthorId(c.getInt(c.getColumnIndex(KEY_AUTHOR_ID)));
        survey.setGroupName(c.getString(c.getColumnIndex(KEY_GROUP_NAME)));
        survey.setDescription(c.getString(c.getColumnIndex("description")));
        survey.setStartAt(c.getString(c.getColumnIndex(KEY_START_AT)));
        survey.setStopAt(c.getString(c.getColumnIndex(KEY_STOP_AT)));
        survey.setQuestionsCount(c.getInt(c.getColumnIndex(KEY_QUESTIONS_COUNT)));
        survey.setVotersCount(c.getInt(c.getColumnIndex(KEY_VOTERS_COUNT)));
        survey.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
        survey.setUpdatedAt(c.getString(c.getColumnIndex("updated_at")));
        survey.setAvailable(c.getInt(c.getColumnIndex(KEY_IS_AVAILABLE)) == 1);
        survey.setClosed(c.getInt(c.getColumnIndex(KEY_IS_CLOSED)) == 1);
        survey.setAuthorName(c.getString(c.getColumnIndex(KEY_AUTHOR_NAME)));
        survey.setCanVote(c.getInt(c.getColumnIndex(KEY_CAN_VOTE)) == 1);
        survey.setCached(c.getInt(c.getColumnIndex(KEY_IS_CACHED)) == 1);

        return survey;
    }
}
