/*
 * Holds the table and column names used by the database table classes. BooksTable implements this
 * interface so it can use these names without a prefix and mix them with its own private keys.
 */
package com.melnetix.android.studyspace.database;

public interface DatabaseConstants {

    // -------- DB Tables ----------------

    //Name of tables. e.g. {@code String DATABASE_TABLE_BOOKS} define table with information about book.
    String DATABASE_TABLE_BOOKS = "books";
    /**
     * One name per table. BooksTable reads and writes "books" directly and passes book ids to the
     * classes behind the book_* detail tables.
     */
    String DATABASE_TABLE_BOOK_PROGRESS = "book_progress";
    String DATABASE_TABLE_BOOK_IMAGES = "book_images";
    String DATABASE_TABLE_BOOK_CHAPTERS = "book_chapters";
    String DATABASE_TABLE_BOOK_BOOKMARKS = "book_bookmarks";
    String DATABASE_TABLE_BOOK_QUESTIONS = "book_questions";
    String DATABASE_TABLE_BOOK_ANSWERS = "book_answers";
    String DATABASE_TABLE_BOOK_COMMENTS = "book_comments";
    String DATABASE_TABLE_BOOK_SUPPLEMENTS = "book_supplements";

    String DATABASE_TABLE_USERS = "users";
    String DATABASE_TABLE_GROUPS = "groups";

    String DATABASE_TABLE_SURVEYS = "surveys";
    String DATABASE_TABLE_SURVEY_QUESTIONS = "survey_questions";
    String DATABASE_TABLE_SURVEY_ANSWERS = "survey_answers";

    String DATABASE_TABLE_MESSAGES = "messages";
    String DATABASE_TABLE_MESSAGE_INVITATIONS = "message_invitations";

    // -------- Table Columns ------------
    String KEY_CREATED_AT = "created_at";
    String KEY_UPDATED_AT = "updated_at";
    String KEY_DESCRIPTION = "description";

    String KEY_GROUP_ID = "group_id";

    /**
     * BooksTable adds owner_id to nearly every query, update and delete, so each user's rows stay
     * separate within one table.
     */
    String KEY_OWNER_ID = "owner_id";
    /**
     * BooksTable sets this column to 1 before a list refresh and to 0 on each upsert, then deletes
     * the rows still marked 1.
     */
    String KEY_IS_DELETED = "is_deleted";
    String KEY_ORGANIZATION_ID = "organization_id";
    String KEY_AVATAR_LINK = "link_to_avatar";

    String KEY_UID = "uid";
    String KEY_TITLE = "title";
    String KEY_TEXT = "text";

    String KEY_BOOK_ID = "book_id";
    String KEY_IS_SYNC = "is_sync";

    String KEY_IS_LEADER = "leader";
    String KEY_GROUP_MEMBER_ID = "id";
}
