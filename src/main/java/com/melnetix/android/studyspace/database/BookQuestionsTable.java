/*
 * Syncs a book's questions and their answers from a server collection into SQLite using a
 * mark-and-sweep pass. updateQuestions flags every stored question and answer of the book as
 * deleted. It then rewrites each incoming question with is_deleted 0, hands that question's answer
 * to BookAnswersTable, and finally deletes whatever is still flagged. A null or empty collection
 * removes the book's questions and answers outright. Reads rebuild Question objects and attach
 * each question's answer from BookAnswersTable.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.melnetix.android.studyspace.collections.QuestionCollection;
import com.melnetix.android.studyspace.objects.Question;

import java.util.ArrayList;
import java.util.List;

public final class BookQuestionsTable implements BaseColumns,
		DatabaseConstants {

	public static final String DATABASE_CREATE_BOOK_QUESTIONS = "CREATE TABLE "
			+ "book_questions" + " (" + "_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "question_id" + " INTEGER, " + "book_id"
			+ " INTEGER, " + "text"
			+ " TEXT, " + "created_at" + " TEXT, " + "updated_at"
			+ " TEXT, " + "is_deleted" + " INTEGER, " + "heading" + " TEXT);";

	private static final String KEY_QUESTION_ID = "question_id";
	private static final String KEY_HEADING = "heading";

	public static boolean updateQuestions(SQLiteDatabase db,
			QuestionCollection questions, int bookId) {
		boolean isUpdated = false;

		if (questions != null && questions.getQuestions().size() > 0) {
			// This must run before the loop, because marking everything first and clearing the
			// flag on each written question is what lets removeDeleted drop only the questions
			// absent from the new collection. Example: stored ids are 1, 2 and 3 and the incoming
			// ids are 1 and 3, so id 2 keeps is_deleted 1 and is removed.
			markAsDeleted(db, bookId);

			for (Question question : questions.getQuestions()) {
				// The result tracks only question writes; answer writes do not affect it.
				if (updateQuestion(db, question) && !isUpdated) {
					isUpdated = true;
				}

				BookAnswersTable.updateAnswer(db, question.getAnswer(), question.getId(), bookId);

			}

			// Deletes every flagged row in the table, not only this book's, and then the flagged
			// answers.
			removeDeleted(db);

		} else {
			// The result of this deletion is not returned, so an empty sync reports false.
			removeQuestionsByBookId(db, bookId);
		}

		return isUpdated;
	}

	public static boolean updateQuestion(SQLiteDatabase db, Question question) {
		boolean res;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_QUESTION_ID, question.getId());
		initialValues.put("book_id", question.getBookId());
		initialValues.put("text", question.getText());
		initialValues.put("created_at", question.getCreatedAt());
		initialValues.put("updated_at", question.getUpdatedAt());
		// Writing 0 here clears the flag set by markAsDeleted, which keeps the row from being
		// removed by removeDeleted.
		initialValues.put("is_deleted", 0);
		// The heading is only written when it is non-empty, so an update without a heading keeps
		// the stored one, and an insert leaves the column empty.
		if (!TextUtils.isEmpty(question.getHeading()))
			initialValues.put(KEY_HEADING, question.getHeading());

		// The lookup uses question_id alone, so a row with a matching question id is updated even
		// if its book_id differs.
		if (!isQuestionPresent(db, question.getId())) {
			res = db.insert("book_questions", null,
					initialValues) > 0;
		} else {
			res = db.update("book_questions",
					initialValues, KEY_QUESTION_ID + " = ?",
					new String[] { String.valueOf(question.getId()) }) > 0;
		}

		return res;
	}

	private static boolean isQuestionPresent(SQLiteDatabase db, int questionId) {
		Cursor questionCursor = db.query("book_questions", null, KEY_QUESTION_ID
				+ " = ?",
				new String[] { String.valueOf(questionId) }, null, null, null);
		boolean isPresent = questionCursor.moveToFirst();
		questionCursor.close();

		return isPresent;
	}

	private static boolean markAsDeleted(SQLiteDatabase db, int bookId) {
		BookAnswersTable.markAsDeleted(db, bookId);

		ContentValues initialValues = new ContentValues();
		initialValues.put("is_deleted", 1);
		return db.update("book_questions", initialValues, "book_id"
				+ " = ?", new String[] { String.valueOf(bookId) }) > 0;
	}

	public static Question getQuestion(SQLiteDatabase db, int qId) {
		Question question = null;

		Cursor questionsCursor = db.query("book_questions",
				null, KEY_QUESTION_ID + " = ?",
				new String[] { String.valueOf(qId) }, null, null, null);
		boolean isPresent = questionsCursor.moveToFirst();

		if (isPresent) {
			question = convertCursorToQuestion(db, questionsCursor);
		}
		questionsCursor.close();

		return question;
	}

	public static QuestionCollection getQuestions(SQLiteDatabase db, int bId) {
		QuestionCollection questionCollection = null;

		Cursor questionsCursor = db.query("book_questions",
				null, "book_id" + " = ?", new String[] { String.valueOf(bId) },
				null, null, null);
		boolean isPresent = questionsCursor.moveToFirst();

		if (isPresent) {
			questionCollection = new QuestionCollection();
			questionCollection.setQuestions(convertCursorToQuestions(db, questionsCursor));
		}
		questionsCursor.close();

		return questionCollection;
	}

	private static boolean removeDeleted(SQLiteDatabase db) {
		boolean res =  db.delete("book_questions", "is_deleted"
				+ " = ?",
				new String[] { String.valueOf(1) }) > 0;
		// True if either table lost rows; the question delete runs first, and its result is kept
		// when no answers were removed.
		res = BookAnswersTable.removeDeleted(db) ? true : res;

		return res;
	}

	public static boolean removeQuestionsByBookId(SQLiteDatabase db, int bId) {
		boolean res = db.delete("book_questions", "book_id" + " = ?",
				new String[] { String.valueOf(bId) }) > 0;
		res = BookAnswersTable.removeAnswersByBookId(db, bId) ? true : res;

		return res;
	}

	public static boolean removeQuestionById(SQLiteDatabase db, int qId) {
		return db.delete("book_questions", KEY_QUESTION_ID + " = ?",
				new String[] { String.valueOf(qId) }) > 0;
	}

	/**
	 * Converts each row by absolute position, keeping the query's order.
	 */
	private static List<Question> convertCursorToQuestions(SQLiteDatabase db, Cursor c) {
		List<Question> questions = new ArrayList<Question>();

		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			Question question = convertCursorToQuestion(db, c);
			question.setAnswer(BookAnswersTable.getAnswerByQuestionId(db, question.getId()));
			questions.add(question);
		}

		return questions;
	}

	private static Question convertCursorToQuestion(SQLiteDatabase db, Cursor c) {
		Question question = new Question();

		question.setId(c.getInt(c.getColumnIndex(KEY_QUESTION_ID)));
		question.setBookId(c.getInt(c.getColumnIndex("book_id")));
		question.setText(c.getString(c.getColumnIndex("text")));
		question.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
		question.setUpdatedAt(c.getString(c.getColumnIndex("updated_at")));
		question.setHeading(c.getString(c.getColumnIndex(KEY_HEADING)));

		// Every converted question, whether fetched singly or in a list, carries its answer from
		// BookAnswersTable.
		question.setAnswer(BookAnswersTable.getAnswerByQuestionId(db, question.getId()));

		return question;
	}
}
