/*
 * Owns the app's single SQLite database. It defines a sixteen-table local schema, rebuilds that
 * schema from scratch on any version change, and offers a facade in which each data method
 * forwards to a static method on a per-table class (UsersTable, MessagesTable, GroupsTable,
 * SurveysTable, BooksTable and the Book*Table classes), always passing the one writable connection
 * held in dbWrite. Callers get the object through getInstance, whose first call opens the database
 * and so runs onCreate or onUpgrade on the calling thread. Methods come in three shapes: AsyncTask
 * wrappers that run the call off the main thread and, except in updateBookDetails, pass the result
 * to a DataBaseInteractionInterface on the main thread; fire-and-forget Thread wrappers; and plain
 * methods that block the caller. The shared connection is the only state the methods use.
 */
package com.melnetix.android.studyspace.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.collections.BookmarkCollection;
import com.melnetix.android.studyspace.collections.BooksCollection;
import com.melnetix.android.studyspace.collections.ChapterCollection;
import com.melnetix.android.studyspace.collections.CommentCollection;
import com.melnetix.android.studyspace.collections.QuestionCollection;
import com.melnetix.android.studyspace.collections.SupplementCollection;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Book;
import com.melnetix.android.studyspace.objects.BookProgress;
import com.melnetix.android.studyspace.objects.Bookmark;
import com.melnetix.android.studyspace.objects.Comment;
import com.melnetix.android.studyspace.objects.GroupDetailsCollection;
import com.melnetix.android.studyspace.objects.GroupsCollection;
import com.melnetix.android.studyspace.objects.MessagesCollection;
import com.melnetix.android.studyspace.objects.OrganizationDetailsCollection;
import com.melnetix.android.studyspace.objects.OrganizationsCollection;
import com.melnetix.android.studyspace.objects.Question;
import com.melnetix.android.studyspace.objects.QuestionAnswer;
import com.melnetix.android.studyspace.objects.Recipient;
import com.melnetix.android.studyspace.objects.Survey;
import com.melnetix.android.studyspace.objects.SurveyDetailsCollection;
import com.melnetix.android.studyspace.objects.UserInfo;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper, so the database lives in the app's private databases
     * directory under this name; changing it starts a new, empty database and leaves the old file
     * behind.
     */
    private static final String DATABASE_NAME = "data";

    /**
     * Compared by SQLiteOpenHelper with the version stored in the file when the database is
     * opened. Raising it, for example from 3 to 4, makes the next open call onUpgrade, which wipes
     * every table; lowering it makes the default onDowngrade throw.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Process-wide singleton, created lazily by getInstance and kept for the life of the process
     * together with the Context it was built with.
     */
    private static DatabaseHelper instance;

    /**
     * The one connection every data method passes to the table classes, reads included. It is
     * opened in the constructor and no method here closes it, so closing it from outside would
     * break every later call.
     */
    private SQLiteDatabase dbWrite;

    /**
     * Private, so getInstance is the only way to build one. The database is opened right away
     * rather than on first use, so any schema creation or upgrade happens here once, and no later
     * method has to check whether dbWrite is set.
     */
    private DatabaseHelper(Context context) {
        // The null argument selects SQLite's default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The first open of a fresh file runs onCreate; the first open after a version bump runs
        // onUpgrade. Both run synchronously on whichever thread first calls getInstance.
        dbWrite = getWritableDatabase();
        Utils utils = new Utils();
        // Write-ahead logging is enabled only when Utils.hasHoneycomb() returns true. With it,
        // reads on one thread can go on while another thread writes; without it, the connection
        // keeps SQLite's default journal and readers and the writer take turns.
        if (utils.hasHoneycomb()) {
            dbWrite.enableWriteAheadLogging();
        }
    }

    /**
     * Lazily creates the helper on first call and returns the same object afterwards; the Context
     * argument is used only on that first call and ignored later. The first call may be slow
     * because it opens, and possibly builds, the database.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Called by SQLiteOpenHelper only when the database file has no tables yet, and again from
     * onUpgrade after everything is dropped. Each table gets a local AUTOINCREMENT _ID row key
     * separate from the id columns stored beside it. No foreign keys or indexes are declared, so
     * links such as book_id are kept only by the code that writes the rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names are plain string literals, so any query text must use exactly the same
        // spelling; the table classes are the only code here that reads them. Flags such as
        // is_deleted, is_approved, leader and new_member are declared INTEGER and hold 0 or 1 by
        // SQLite convention.
        db.execSQL( "CREATE TABLE users (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "uid" + " INTEGER, " +
                    "organization_id" + " INTEGER, " +
                    "id" + " INTEGER, " +
                    "first_name" + " TEXT, " +
                    "last_name" + " TEXT, " +
                    "email" + " TEXT, " +
                    "gender" + " INTEGER, " +
                    "link_to_avatar" + " TEXT, " +
                    "timezone" + " TEXT, " +
                    "phone" + " TEXT, " +
                    "address" + " TEXT, " +
                    "country" + " TEXT, " +
                    "user_name" + " TEXT, " +
                    "city" + " TEXT, " +
                    "state_province" + " TEXT, " +
                    "postal_code" + " TEXT, " +
                    "approved_at" + " TEXT, " +
                    "approved_by" + " INTEGER, " +
                    "is_deleted" + " INTEGER, " +
                    "is_approved" + " INTEGER, " +
                    "group_id" + " INTEGER, " +
                    "leader" + " INTEGER, " +
                    "new_member" + " INTEGER, " +
                    "confirm_email" + " TEXT" +
                    ");");

        // Stores messages of every kind in one table; message_type separates them and is what
        // getMessages filters on. recipients is a single TEXT column, so any list of recipients
        // has to be stored as text. offline_read and message_is_deleted are the columns behind the
        // offline read and trash methods further down.
        db.execSQL( "CREATE TABLE messages (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "message_id" + " INTEGER, " +
                    "sender_id" + " INTEGER, " +
                    "owner_id" + " INTEGER, " +
                    "replied_id" + " INTEGER, " +
                    "subject" + " TEXT, " +
                    "text" + " TEXT, " +
                    "deleted_at" + " TEXT, " +
                    "created_at" + " TEXT, " +
                    "emptied_at" + " TEXT, " +
                    "sender_name" + " TEXT, " +
                    "link_to_avatar" + " TEXT, " +
                    "is_read" + " INTEGER, " +
                    "message_from" + " TEXT, " +
                    "recipients" + " TEXT, " +
                    "message_type" + " INTEGER, " +
                    "message_is_deleted" + " INTEGER, " +
                    "offline_read" + " INTEGER, " +
                    "invitation_id" + " INTEGER, " +
                    "message_type_id" + " TEXT" +
                    ");");

        // Groups and organizations share this table: is_organization tells them apart, and
        // organization-only fields such as subdomain, website and the adress1 and adress2 columns
        // sit beside group fields. So GroupsTable serves both the group methods and the
        // organization methods.
        db.execSQL( "CREATE TABLE groups (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "oid" + " INTEGER, " +
                    "group_id" + " INTEGER, " +
                    "name" + " TEXT, " +
                    "description" + " TEXT, " +
                    "organization_id" + " INTEGER, " +
                    "email" + " TEXT, " +
                    "members_count" + " INTEGER, " +
                    "created_at" + " TEXT, " +
                    "updated_at" + " TEXT, " +
                    "surveys_count" + " INTEGER, " +
                    "approved_at" + " TEXT, " +
                    "approved_by" + " INTEGER, " +
                    "link_to_avatar" + " TEXT, " +
                    "group_members_count" + " INTEGER, " +
                    "group_leaders_count" + " INTEGER, " +
                    "requests_count" + " INTEGER, " +
                    "is_mine" + " INTEGER, " +
                    "is_approved" + " INTEGER, " +
                    "is_im_leader" + " INTEGER, " +
                    "present_users" + " INTEGER, " +
                    "owner_id" + " INTEGER, " +
                    "subdomain" + " TEXT, " +
                    "groups_count" + " INTEGER, " +
                    "phone" + " TEXT, " +
                    "website" + " TEXT, " +
                    "is_bookcreator" + " INTEGER, " +
                    "is_deleted" + " INTEGER, " +
                    "adress1" + " TEXT, " +
                    "adress2" + " TEXT, " +
                    "city" + " TEXT, " +
                    "state" + " TEXT, " +
                    "zipcode" + " TEXT, " +
                    "country" + " TEXT, " +
                    "can_join" + " INTEGER, " +
                    "is_organization" + " INTEGER" +
                    ");");

        // Survey list rows. survey_id is the id used by getSurveyDetailsById and removeSurveyById,
        // while _ID is only the local row key.
        db.execSQL( "CREATE TABLE surveys (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "survey_id" + " INTEGER, " +
                    "title" + " TEXT, " +
                    "group_id" + " INTEGER, " +
                    "author_id" + " INTEGER, " +
                    "group_name" + " TEXT, " +
                    "description" + " TEXT, " +
                    "start_at" + " TEXT, " +
                    "stop_at" + " TEXT, " +
                    "questions_count" + " INTEGER, " +
                    "voters_count" + " INTEGER, " +
                    "created_at" + " TEXT, " +
                    "updated_at" + " TEXT, " +
                    "is_available" + " INTEGER, " +
                    "is_closed" + " INTEGER, " +
                    "owner_id" + " INTEGER, " +
                    "is_cached" + " INTEGER, " +
                    "is_deleted" + " INTEGER, " +
                    "author_name" + " TEXT, " +
                    "can_vote" + " INTEGER" +
                    ");");

        // One row per survey question, tied to its survey only by survey_id and group_id.
        db.execSQL( "CREATE TABLE survey_questions (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "s_question_id" + " INTEGER, " +
                    "survey_id" + " INTEGER, " +
                    "group_id" + " INTEGER, " +
                    "question_title" + " TEXT, " +
                    "description" + " TEXT, " +
                    "pattern" + " INTEGER, " +
                    "answers_count" + " INTEGER, " +
                    "custom_answers_count" + " INTEGER, " +
                    "answer_count" + " INTEGER" +
                    ");");

        // Answer options for survey questions, linked back through s_question_id and survey_id;
        // is_custom marks answers entered by users rather than predefined ones.
        db.execSQL( "CREATE TABLE survey_answers (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "s_answer_id" + " INTEGER, " +
                    "s_question_id" + " INTEGER, " +
                    "survey_id" + " INTEGER, " +
                    "group_id" + " INTEGER, " +
                    "answer_content" + " TEXT, " +
                    "is_custom" + " INTEGER, " +
                    "created_at" + " TEXT, " +
                    "owner_id" + " INTEGER, " +
                    "uid" + " INTEGER, " +
                    "voters_count" + " INTEGER" +
                    ");");

        // Extra invitation data for messages, joined to the messages table through invitation_id,
        // which both tables carry.
        db.execSQL( "CREATE TABLE message_invitations (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "invitation_id" + " INTEGER, " +
                    "invite_group_id" + " INTEGER, " +
                    "invite_org_id" + " INTEGER, " +
                    "invite_ticket" + " TEXT, " +
                    "invite_leader" + " TEXT" +
                    ");");

        // The one table declared with a REAL column, price. is_favorite backs setBookAsFavorite,
        // and content_type is the column by which books can be split into groups such as study
        // books and media.
        db.execSQL( "CREATE TABLE books (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "book_id" + " INTEGER, " +
                    "category_id" + " INTEGER, " +
                    "creator_id" + " INTEGER, " +
                    "chargeable_book_id" + " INTEGER, " +
                    "title" + " TEXT, " +
                    "description" + " TEXT, " +
                    "price" + " REAL, " +
                    "google_product_id" + " TEXT, " +
                    "created_at" + " TEXT, " +
                    "updated_at" + " TEXT, " +
                    "related_book_id" + " INTEGER, " +
                    "content_type" + " INTEGER, " +
                    "is_loaded" + " INTEGER, " +
                    "published_at" + " TEXT, " +
                    "supplement_updated" + " TEXT, " +
                    "link_to_avatar" + " TEXT, " +
                    "epub_filename" + " TEXT, " +
                    "is_leaders_material" + " INTEGER, " +
                    "is_deleted" + " INTEGER, " +
                    "owner_id" + " INTEGER, " +
                    "is_recommended" + " INTEGER, " +
                    "is_favorite" + " INTEGER, " +
                    "is_demo" + " INTEGER, " +
                    "is_chargeable" + " INTEGER, " +
                    "creator_name" + " TEXT, " +
                    "has_draft" + " INTEGER" +
                    ");");

        // Reading position per book and user; paragraph_num and current_hash together record where
        // the reader is.
        db.execSQL( "CREATE TABLE book_progress (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "progress_id" + " INTEGER, " +
                    "paragraph_num" + " INTEGER, " +
                    "book_id" + " INTEGER, " +
                    "uid" + " INTEGER, " +
                    "current_hash" + " TEXT, " +
                    "updated_at" + " TEXT, " +
                    "created_at" + " TEXT" +
                    ");");

        // Holds image references for a book as TEXT, one row per image.
        db.execSQL( "CREATE TABLE book_images (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "book_id" + " INTEGER, " +
                    "image" + " TEXT" +
                    ");");

        // chapter_id is declared TEXT here while book_comments stores chapter_id as INTEGER, so
        // code that compares the two must convert one side.
        db.execSQL( "CREATE TABLE book_chapters (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "chapter_id" + " TEXT, " +
                    "book_id" + " INTEGER, " +
                    "chapter_index" + " INTEGER, " +
                    "paragraph_count" + " INTEGER, " +
                    "level" + " INTEGER, " +
                    "title" + " TEXT, " +
                    "chapter_text" + " TEXT, " +
                    "has_questions" + " INTEGER" +
                    ");");

        // Bookmarks carry a hash, which is the key used by getBookmarkByHash and the
        // delete-by-hash methods, plus is_sync and is_deleted flags that let changes made offline
        // wait until they are sent to the server.
        db.execSQL( "CREATE TABLE book_bookmarks (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "bookmark_id" + " INTEGER, " +
                    "book_id" + " INTEGER, " +
                    "paragraph_number" + " INTEGER, " +
                    "uid" + " INTEGER, " +
                    "chapter_title" + " TEXT, " +
                    "text" + " TEXT, " +
                    "created_at" + " TEXT, " +
                    "is_deleted" + " INTEGER, " +
                    "is_sync" + " INTEGER, " +
                    "hash" + " TEXT" +
                    ");");

        // Comments follow the same offline pattern as bookmarks: a hash, an is_deleted flag, and
        // rows created locally by createOfflineComment. The column pagargaph_text must be spelled
        // exactly this way in queries.
        db.execSQL( "CREATE TABLE book_comments (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "comment_id" + " INTEGER, " +
                    "book_id" + " INTEGER, " +
                    "author_id" + " INTEGER, " +
                    "uid" + " INTEGER, " +
                    "chapter_id" + " INTEGER, " +
                    "chapter_title" + " TEXT, " +
                    "pagargaph_text" + " TEXT, " +
                    "author_name" + " TEXT, " +
                    "link_to_avatar" + " TEXT, " +
                    "text" + " TEXT, " +
                    "visibility" + " INTEGER, " +
                    "is_deleted" + " INTEGER, " +
                    "created_at" + " TEXT, " +
                    "hash" + " TEXT" +
                    ");");

        // Book study questions; heading is stored alongside the question text.
        db.execSQL( "CREATE TABLE book_questions (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "question_id" + " INTEGER, " +
                    "book_id" + " INTEGER, " +
                    "text" + " TEXT, " +
                    "created_at" + " TEXT, " +
                    "updated_at" + " TEXT, " +
                    "is_deleted" + " INTEGER, " +
                    "heading" + " TEXT" +
                    ");");

        // User answers to book questions, keyed by question_id and uid, with is_sync and
        // is_deleted supporting the offline answer lists.
        db.execSQL( "CREATE TABLE book_answers (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "answer_id" + " INTEGER, " +
                    "book_id" + " INTEGER, " +
                    "question_id" + " INTEGER, " +
                    "uid" + " INTEGER, " +
                    "created_at" + " TEXT, " +
                    "updated_at" + " TEXT, " +
                    "is_deleted" + " INTEGER, " +
                    "is_sync" + " INTEGER, " +
                    "answer_text" + " TEXT" +
                    ");");

        // Downloadable supplements for a book. local_path starts out unset and is filled later by
        // updateSupplementPath once a file is stored on the device, while file_url and preview_url
        // hold the remote locations.
        db.execSQL( "CREATE TABLE book_supplements (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "supplement_id" + " INTEGER, " +
                    "book_id" + " INTEGER, " +
                    "position" + " INTEGER, " +
                    "category_id" + " INTEGER, " +
                    "content_type" + " TEXT, " +
                    "filename" + " TEXT, " +
                    "file_url" + " TEXT, " +
                    "local_path" + " TEXT, " +
                    "base_content" + " TEXT, " +
                    "preview_url" + " TEXT" +
                    ");");
    }

    /**
     * Ignores oldVersion and newVersion: any version change drops all sixteen tables and recreates
     * them empty, so every locally cached or offline-only row (unsynced bookmarks, answers,
     * comments, progress) is lost. A new table must be added both to onCreate and to this drop
     * list, or it will survive upgrades with its old columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps the upgrade from failing when a table was never created in an older
        // schema; with no foreign keys, the drop order does not matter.
        db.execSQL("DROP TABLE IF EXISTS " + "users");
        db.execSQL("DROP TABLE IF EXISTS " + "messages");
        db.execSQL("DROP TABLE IF EXISTS " + "groups");
        db.execSQL("DROP TABLE IF EXISTS " + "surveys");
        db.execSQL("DROP TABLE IF EXISTS " + "survey_questions");
        db.execSQL("DROP TABLE IF EXISTS " + "survey_answers");
        db.execSQL("DROP TABLE IF EXISTS " + "message_invitations");

        // Book-related tables, dropped the same way as the social tables above.
        db.execSQL("DROP TABLE IF EXISTS " + "books");
        db.execSQL("DROP TABLE IF EXISTS " + "book_progress");
        db.execSQL("DROP TABLE IF EXISTS " + "book_images");
        db.execSQL("DROP TABLE IF EXISTS " + "book_chapters");
        db.execSQL("DROP TABLE IF EXISTS " + "book_bookmarks");
        db.execSQL("DROP TABLE IF EXISTS " + "book_comments");
        db.execSQL("DROP TABLE IF EXISTS " + "book_questions");
        db.execSQL("DROP TABLE IF EXISTS " + "book_answers");
        db.execSQL("DROP TABLE IF EXISTS " + "book_supplements");

        // Recreates the current schema on the same connection, inside the upgrade transaction that
        // SQLiteOpenHelper wraps around this call.
        onCreate(db);
    }

    /**
     * Writes userInfo through UsersTable on a background thread and reports the Boolean result to
     * anInterface on the main thread.
     */
    public void updateUserInfo(final UserInfo userInfo, final DataBaseInteractionInterface<Boolean> anInterface) {
        // On API 11 and later, AsyncTask.execute() runs tasks one at a time on a shared serial
        // executor, so these wrappers queue behind each other and behind any other AsyncTask in
        // the app, in submission order.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on the background thread; userInfo and anInterface are captured final
                // parameters, so the task sees the objects as they are when it runs, not when it
                // was queued.
                return UsersTable.updateUserInfo(dbWrite, userInfo);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Runs on the main thread after doInBackground returns. anInterface is not
                // null-checked, so passing null throws here, after the write has already been
                // made.
                anInterface.onResponseFromDb(aBoolean);
            }
        }.execute();
    }

    /**
     * Loads one user by uId off the main thread; whatever UsersTable.getUserById returns,
     * including null for an unknown id, is passed through unchanged.
     */
    public void getUserById(final int uId, final DataBaseInteractionInterface<UserInfo> interactionInterface) {
        new AsyncTask<Void, Void, UserInfo>() {

            @Override
            protected UserInfo doInBackground(Void... params) {
                return UsersTable.getUserById(dbWrite, uId);
            }

            @Override
            protected void onPostExecute(UserInfo userInfo) {
                super.onPostExecute(userInfo);
                interactionInterface.onResponseFromDb(userInfo);
            }
        }.execute();
    }

    /**
     * Stores a batch of messages off the main thread and reports the table method's Boolean result
     * to anInterface.
     */
    public void updateMessages(final MessagesCollection messages, final DataBaseInteractionInterface<Boolean> anInterface) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return MessagesTable.updateMessages(dbWrite, messages);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                anInterface.onResponseFromDb(aBoolean);
            }
        }.execute();
    }

    /**
     * Fire-and-forget: starts a new Thread for each call, so there is no callback and no guarantee
     * of order between two calls made close together, unlike the AsyncTask wrappers.
     */
    public void markMessageAsRead(final int id) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MessagesTable.setAsRead(dbWrite, id);
            }
        };
        // A plain Thread, not the AsyncTask queue, so this write can overlap with queued tasks; it
        // relies on the shared connection to serialize access.
        new Thread(runnable).start();
    }

    /**
     * Collects the ids that MessagesTable reports as read offline but not yet synced, and delivers
     * the list to anInterface on the main thread.
     */
    public void getUnsyncReadMessages(final DataBaseInteractionInterface<List<Integer>> anInterface) {
        new AsyncTask<Void, Void, List<Integer>>() {

            @Override
            protected List<Integer> doInBackground(Void... params) {
                return MessagesTable.getUnsyncReadMessages(dbWrite);
            }

            @Override
            protected void onPostExecute(List<Integer> list) {
                super.onPostExecute(list);
                anInterface.onResponseFromDb(list);
            }
        }.execute();
    }

    /**
     * Same fire-and-forget pattern as markMessageAsRead; the usual order is to read the ids with
     * getUnsyncReadMessages, sync them, then clear each id here.
     */
    public void clearOfflineReadStatus(final int id) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MessagesTable.clearOfflineReadStatus(dbWrite, id);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * The type value is passed straight to MessagesTable.getMessagesByType, which decides how it
     * maps to message_type.
     */
    public void getMessages(final int type, final DataBaseInteractionInterface<MessagesCollection> anInterface) {
        new AsyncTask<Void, Void, MessagesCollection>() {

            @Override
            protected MessagesCollection doInBackground(Void... params) {
                return MessagesTable.getMessagesByType(dbWrite, type);
            }

            @Override
            protected void onPostExecute(MessagesCollection list) {
                super.onPostExecute(list);
                anInterface.onResponseFromDb(list);
            }
        }.execute();
    }

    /**
     * Count computed by MessagesTable on a background thread; the boxed Integer is handed to
     * anInterface on the main thread.
     */
    public void getNewMessagesCount(final DataBaseInteractionInterface<Integer> anInterface) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                return MessagesTable.getNewMessagesCount(dbWrite);
            }

            @Override
            protected void onPostExecute(Integer count) {
                super.onPostExecute(count);
                anInterface.onResponseFromDb(count);
            }
        }.execute();
    }

    /**
     * Unlike the AsyncTask wrappers, this one calls the listener on the worker Thread, not the
     * main thread, so a listener that touches views must post back to the main thread itself.
     */
    public void emptyTrashMessages(final DataBaseInteractionInterface<Boolean> listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MessagesTable.emptyTrashMessages(dbWrite);
                // Always reports true once emptyTrashMessages returns; if that call throws, the
                // exception ends the thread and the listener is never called.
                listener.onResponseFromDb(true);
            }
        };
        new Thread(runnable).start();


    }

    /**
     * isSynced is passed through unchanged; MessagesTable decides how a synced and an unsynced
     * deletion are recorded. Runs on its own Thread with no result.
     */
    public void setMessageAsDeleted(final int messageId, final boolean isSynced) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MessagesTable.setMessageAsDeleted(dbWrite, messageId, isSynced);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * isInbox is forwarded so MessagesTable can restore the message to the right folder;
     * fire-and-forget like the other Thread wrappers.
     */
    public void recoverMessage(final int messageId, final boolean isInbox) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MessagesTable.recoverMessage(dbWrite, messageId, isInbox);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Returns the ids MessagesTable reports as trash still to be synced, delivered to anInterface
     * on the main thread.
     */
    public void getTrashToSync(final DataBaseInteractionInterface<List<Integer>> anInterface) {
        new AsyncTask<Void, Void, List<Integer>>() {

            @Override
            protected List<Integer> doInBackground(Void... params) {
                return MessagesTable.getTrashToSync(dbWrite);
            }

            @Override
            protected void onPostExecute(List<Integer> list) {
                super.onPostExecute(list);
                anInterface.onResponseFromDb(list);
            }
        }.execute();
    }

    /**
     * Writes the group list through GroupsTable; organizations go through updateOrganizations,
     * though both end up in the groups table.
     */
    public void updateGroups(final GroupsCollection groups, final DataBaseInteractionInterface<Boolean> anInterface) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return GroupsTable.updateGroups(dbWrite, groups);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                anInterface.onResponseFromDb(aBoolean);
            }
        }.execute();
    }

    /**
     * Same table as updateGroups, but through the organizations path of GroupsTable.
     */
    public void updateOrganizations(final OrganizationsCollection organizations,
                                    final DataBaseInteractionInterface<Boolean> anInterface) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return GroupsTable.updateOrganizations(dbWrite, organizations);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                anInterface.onResponseFromDb(aBoolean);
            }
        }.execute();
    }

    /**
     * One of six wrappers that accept a null listener: the write still happens and the result is
     * simply dropped.
     */
    public void updateGroupDetails(final GroupDetailsCollection groupDetails,
                                   final DataBaseInteractionInterface<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return GroupsTable.updateGroupDetails(dbWrite, groupDetails);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Guards the optional listener so callers that only want the write done can pass
                // null.
                if (listener != null) {
                    listener.onResponseFromDb(aBoolean);
                }
            }
        }.execute();
    }

    /**
     * Looks up the stored details for one group id; null listener is allowed, in which case the
     * read is done and the result discarded.
     */
    public void getGroupDetailsById(final int id, final DataBaseInteractionInterface<GroupDetailsCollection> listener) {
        new AsyncTask<Void, Void, GroupDetailsCollection>() {

            @Override
            protected GroupDetailsCollection doInBackground(Void... params) {
                return GroupsTable.getGroupDetailsById(dbWrite, id);
            }

            @Override
            protected void onPostExecute(GroupDetailsCollection groupDetailsCollection) {
                super.onPostExecute(groupDetailsCollection);
                if (listener != null) {
                    listener.onResponseFromDb(groupDetailsCollection);
                }
            }
        }.execute();
    }

    /**
     * Reads every stored group off the main thread; interactionInterface must not be null.
     */
    public void getGroups(final DataBaseInteractionInterface<GroupsCollection> interactionInterface) {
        new AsyncTask<Void, Void, GroupsCollection>() {

            @Override
            protected GroupsCollection doInBackground(Void... params) {
                return GroupsTable.getGroups(dbWrite);
            }

            @Override
            protected void onPostExecute(GroupsCollection groupsCollection) {
                super.onPostExecute(groupsCollection);
                interactionInterface.onResponseFromDb(groupsCollection);
            }
        }.execute();
    }

    /**
     * Synchronous: runs the query on the caller's thread, so calling it from the main thread
     * blocks the UI for the length of the query.
     */
    public int getNewUsersCount() {
        return GroupsTable.getNewUsersCount(dbWrite);
    }

    /**
     * Two separate writes in a fixed order: the group's present-user count is set to count first,
     * then the group's members lose their new-member highlight. The returned value is only the
     * result of the second write; the first reports nothing.
     */
    public boolean unhighlightNewMembers(int groupId, int count) {
        // Updates the group row keyed by groupId with the given count.
        GroupsTable.syncPresentUsers(dbWrite, groupId, count);
        // Clears the highlight on users of groupId and returns whether that update succeeded.
        return UsersTable.unhighlightNewMembers(dbWrite, groupId);
    }

    /**
     * Reads organizations from the shared groups table on a background thread.
     */
    public void getOrganizations(final DataBaseInteractionInterface<OrganizationsCollection> interactionInterface) {
        new AsyncTask<Void, Void, OrganizationsCollection>() {

            @Override
            protected OrganizationsCollection doInBackground(Void... params) {
                return GroupsTable.getOrganizations(dbWrite);
            }

            @Override
            protected void onPostExecute(OrganizationsCollection organizationsCollection) {
                super.onPostExecute(organizationsCollection);
                interactionInterface.onResponseFromDb(organizationsCollection);
            }
        }.execute();
    }

    /**
     * Loads one organization's details by id; the listener may be null.
     */
    public void getOrganizationDetailsById(final int id,
                                           final DataBaseInteractionInterface<OrganizationDetailsCollection> listener) {
        new AsyncTask<Void, Void, OrganizationDetailsCollection>() {

            @Override
            protected OrganizationDetailsCollection doInBackground(Void... params) {
                return GroupsTable.getOrganizationDetailsById(dbWrite, id);
            }

            @Override
            protected void onPostExecute(OrganizationDetailsCollection organizationDetailsCollection) {
                super.onPostExecute(organizationDetailsCollection);
                if (listener != null) {
                    listener.onResponseFromDb(organizationDetailsCollection);
                }
            }
        }.execute();
    }

    /**
     * Writes organization details through GroupsTable; the listener may be null.
     */
    public void updateOrganizationDetails(final OrganizationDetailsCollection details,
                                          final DataBaseInteractionInterface<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return GroupsTable.updateOrganizationDetails(dbWrite, details);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (listener != null) {
                    listener.onResponseFromDb(aBoolean);
                }
            }
        }.execute();
    }

    /**
     * Synchronous delete by gId; the Boolean comes straight from GroupsTable.deleteGroupById.
     */
    public boolean removeGroupById(int gId) {
        return GroupsTable.deleteGroupById(dbWrite, gId);
    }

    /**
     * Synchronous search; searchText is forwarded as given, so any trimming or escaping is up to
     * GroupsTable.
     */
    public GroupsCollection searchForGroups(String searchText) {
        return GroupsTable.searchForGroups(dbWrite, searchText);
    }

    /**
     * Synchronous lookup of a user by userId, limited to groupId, returned as a Recipient.
     */
    public Recipient getGroupUserById(int userId, int groupId) {
        return UsersTable.getGroupUserById(dbWrite, userId, groupId);
    }

    /**
     * Same as getGroupUserById, but the user is looked up within organizationId.
     */
    public Recipient getOrgUserById(int userId, int organizationId) {
        return UsersTable.getOrgUserById(dbWrite, userId, organizationId);
    }

    /**
     * Synchronous organization search, forwarded to GroupsTable like searchForGroups.
     */
    public OrganizationsCollection searchForOrganizations(String searchText) {
        return GroupsTable.searchForOrganizations(dbWrite, searchText);
    }

    /**
     * Stores the survey list off the main thread and reports the result to listener, which must
     * not be null.
     */
    public void updateSurveysList(final List<Survey> surveyList, final DataBaseInteractionInterface<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return SurveysTable.updateSurveysList(dbWrite, surveyList);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                listener.onResponseFromDb(aBoolean);
            }
        }.execute();
    }

    /**
     * isUpdating is forwarded so SurveysTable can tell a first save of the details from a refresh
     * of existing ones.
     */
    public void updateSurveyDetails(final SurveyDetailsCollection surveyDetails,
                                    final boolean isUpdating,
                                    final DataBaseInteractionInterface<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return SurveysTable.updateSurveyDetails(dbWrite, surveyDetails, isUpdating);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                listener.onResponseFromDb(aBoolean);
            }
        }.execute();
    }

    /**
     * Reads the survey list on a background thread and hands it to listener.
     */
    public void getSurveysList(final DataBaseInteractionInterface<List<Survey>> listener) {
        new AsyncTask<Void, Void, List<Survey>>() {

            @Override
            protected List<Survey> doInBackground(Void... params) {
                return SurveysTable.getSurveyList(dbWrite);
            }

            @Override
            protected void onPostExecute(List<Survey> surveys) {
                super.onPostExecute(surveys);
                listener.onResponseFromDb(surveys);
            }
        }.execute();
    }

    /**
     * Loads one survey's details by sId on a background thread.
     */
    public void getSurveyDetailsById(final int sId, final DataBaseInteractionInterface<SurveyDetailsCollection> listener) {
        new AsyncTask<Void, Void, SurveyDetailsCollection>() {

            @Override
            protected SurveyDetailsCollection doInBackground(Void... params) {
                return SurveysTable.getSurveyDetailsById(dbWrite, sId);
            }

            @Override
            protected void onPostExecute(SurveyDetailsCollection detailsCollection) {
                super.onPostExecute(detailsCollection);
                listener.onResponseFromDb(detailsCollection);
            }
        }.execute();
    }

    /**
     * Synchronous count; blocks the calling thread for the query.
     */
    public int getNewSurveysCount() {
        return SurveysTable.getNewSurveysCount(dbWrite);
    }

    /**
     * Synchronous removal of one survey by sId.
     */
    public boolean removeSurveyById(int sId) {
        return SurveysTable.removeSurveyById(dbWrite, sId);
    }

    /**
     * Stores the book list off the main thread and calls listener with the result.
     */
    public void updateBooksList(final BooksCollection books, final DataBaseInteractionInterface<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return BooksTable.updateBooksList(dbWrite, books);
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // Calls the listener without super.onPostExecute, which makes no difference
                // because AsyncTask's own onPostExecute does nothing.
                listener.onResponseFromDb(done);
            }
        }.execute();
    }

    /**
     * Queued AsyncTask with no callback, so callers cannot tell when the write has finished or
     * whether it succeeded; a read started straight afterwards on the same queue runs after it.
     */
    public void updateBookDetails(final Book book, final boolean isUpdated) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                BooksTable.updateBookDetails(dbWrite, book, isUpdated);
                // Void result, so there is nothing to hand to onPostExecute, which is not
                // overridden.
                return null;
            }
        }.execute();
    }

    /**
     * Synchronous read of one book by bookId on the caller's thread.
     */
    public Book getBookDetails(int bookId) {
        return BooksTable.getBookDetails(dbWrite, bookId);
    }

    /**
     * Takes the book id from progress itself, so a null progress throws before the database is
     * touched.
     */
    public boolean updateBookProgress(BookProgress progress) {
        return BookProgressTable.updateBookProgress(dbWrite, progress, progress.getBookId());
    }

    /**
     * Synchronous read of the progress rows BookProgressTable treats as offline.
     */
    public List<BookProgress> getOfflineProgress() {
        return BookProgressTable.getOfflineProgress(dbWrite);
    }

    /**
     * Synchronous version of the book list reads, running on the caller's thread.
     */
    public BooksCollection getBookList() {
        return BooksTable.getBookList(dbWrite);
    }

    /**
     * Favorite books, read through BooksTable on a background thread.
     */
    public void getFavoriteBooks(final DataBaseInteractionInterface<BooksCollection> listener) {
        new AsyncTask<Void, Void, BooksCollection>() {

            @Override
            protected BooksCollection doInBackground(Void... params) {
                return BooksTable.getFavoriteBooks(dbWrite);
            }

            @Override
            protected void onPostExecute(BooksCollection booksCollection) {
                super.onPostExecute(booksCollection);
                listener.onResponseFromDb(booksCollection);
            }
        }.execute();
    }

    /**
     * Books read through BooksTable.getOtherBooks off the main thread; the listener must not be
     * null.
     */
    public void getOtherBooks(final DataBaseInteractionInterface<BooksCollection> listener) {
        new AsyncTask<Void, Void, BooksCollection>() {

            @Override
            protected BooksCollection doInBackground(Void... params) {
                return BooksTable.getOtherBooks(dbWrite);
            }

            @Override
            protected void onPostExecute(BooksCollection booksCollection) {
                super.onPostExecute(booksCollection);
                listener.onResponseFromDb(booksCollection);
            }
        }.execute();
    }

    /**
     * Study books, read through BooksTable.getStudyBooks on a background thread.
     */
    public void getStudyBooks(final DataBaseInteractionInterface<BooksCollection> listener) {
        new AsyncTask<Void, Void, BooksCollection>() {

            @Override
            protected BooksCollection doInBackground(Void... params) {
                return BooksTable.getStudyBooks(dbWrite);
            }

            @Override
            protected void onPostExecute(BooksCollection booksCollection) {
                super.onPostExecute(booksCollection);
                listener.onResponseFromDb(booksCollection);
            }
        }.execute();
    }

    /**
     * The synchronized lock is held only while the task is built and queued; the query itself runs
     * later on the background thread, outside the lock.
     */
    public synchronized void getMediaBooks(final DataBaseInteractionInterface<BooksCollection> listener) {
        new AsyncTask<Void, Void, BooksCollection>() {

            @Override
            protected BooksCollection doInBackground(Void... params) {
                return BooksTable.getMedia(dbWrite);
            }

            @Override
            protected void onPostExecute(BooksCollection booksCollection) {
                super.onPostExecute(booksCollection);
                listener.onResponseFromDb(booksCollection);
            }
        }.execute();
    }

    /**
     * Reads books through BooksTable.getBooks on a background thread.
     */
    public void getBooks(final DataBaseInteractionInterface<BooksCollection> listener) {
        new AsyncTask<Void, Void, BooksCollection>() {

            @Override
            protected BooksCollection doInBackground(Void... params) {
                return BooksTable.getBooks(dbWrite);
            }

            @Override
            protected void onPostExecute(BooksCollection booksCollection) {
                super.onPostExecute(booksCollection);
                listener.onResponseFromDb(booksCollection);
            }
        }.execute();
    }

    /**
     * Synchronous removal of one book by bookId.
     */
    public boolean removeBookById(int bookId) {
        return BooksTable.removeBookById(dbWrite, bookId);
    }

    /**
     * Synchronous book search with searchText forwarded unchanged.
     */
    public BooksCollection searchForBooks(String searchText) {
        return BooksTable.searchForBooks(dbWrite, searchText);
    }

    /**
     * Synchronous update of one book's favorite flag.
     */
    public boolean setBookAsFavorite(int bookId, boolean isFavorite) {
        return BooksTable.setBookAsFavorite(dbWrite, bookId, isFavorite);
    }

    /**
     * Reads the bookmarks of one book off the main thread.
     */
    public void getBookmarks(final int bookId, final DataBaseInteractionInterface<BookmarkCollection> listener) {
        new AsyncTask<Void, Void, BookmarkCollection>() {

            @Override
            protected BookmarkCollection doInBackground(Void... params) {
                return BookBookmarksTable.getBookmarks(dbWrite, bookId);
            }

            @Override
            protected void onPostExecute(BookmarkCollection bookmarkCollection) {
                super.onPostExecute(bookmarkCollection);
                listener.onResponseFromDb(bookmarkCollection);
            }
        }.execute();
    }

    /**
     * Bookmarks are found by bookId plus hash, the same key used by the delete methods.
     */
    public Bookmark getBookmarkByHash(int bookId, String hash) {
        return BookBookmarksTable.getBookmarkByHash(dbWrite, bookId, hash);
    }

    /**
     * Stores a batch of bookmarks for bookId off the main thread and reports the result.
     */
    public void updateBookmarks(final BookmarkCollection bookmarkCollection, final int bookId,
                                final DataBaseInteractionInterface<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return BookBookmarksTable.updateBookmarks(dbWrite, bookmarkCollection, bookId);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                listener.onResponseFromDb(aBoolean);
            }
        }.execute();
    }

    /**
     * Synchronous save of a single bookmark.
     */
    public boolean updateBookmark(Bookmark bookmark) {
        return BookBookmarksTable.updateBookmark(dbWrite, bookmark);
    }

    /**
     * Synchronous read of bookmarks kept locally but not yet synced.
     */
    public BookmarkCollection getOfflineBookmarks() {
        return BookBookmarksTable.getOfflineBookmarks(dbWrite);
    }

    /**
     * Synchronous read of bookmarks deleted offline, which still have to be sent to the server.
     */
    public List<Bookmark> getOfflineDeletedBookmarks() {
        return BookBookmarksTable.getOfflineDeletedBookmarks(dbWrite);
    }

    /**
     * isOnline is forwarded unchanged; BookBookmarksTable decides how an online and an offline
     * deletion differ.
     */
    public boolean deleteBookmark(String hash, boolean isOnline) {
        return BookBookmarksTable.removeBookmarkByHash(dbWrite, hash, isOnline);
    }

    /**
     * Batch version of deleteBookmark over a list of hashes; it returns nothing, so per-item
     * failures are not reported.
     */
    public void deleteBookmarks(List<String> hashes, boolean isOnline) {
        BookBookmarksTable.removeBookmarksByHash(dbWrite, hashes, isOnline);
    }

    /**
     * Reads one book's questions on a background thread.
     */
    public void getQuestions(final int bookId, final DataBaseInteractionInterface<QuestionCollection> listener) {
        new AsyncTask<Void, Void, QuestionCollection>() {

            @Override
            protected QuestionCollection doInBackground(Void... params) {
                return BookQuestionsTable.getQuestions(dbWrite, bookId);
            }

            @Override
            protected void onPostExecute(QuestionCollection questionCollection) {
                super.onPostExecute(questionCollection);
                listener.onResponseFromDb(questionCollection);
            }
        }.execute();
    }

    /**
     * Synchronous read of one question by questionId.
     */
    public Question getQuestion(int questionId) {
        return BookQuestionsTable.getQuestion(dbWrite, questionId);
    }

    /**
     * Synchronous save of one question.
     */
    public boolean updateQuestion(Question question) {
        return BookQuestionsTable.updateQuestion(dbWrite, question);
    }

    /**
     * Stores a batch of questions for bookId off the main thread.
     */
    public void updateQuestions(final QuestionCollection questions, final int bookId,
                                final DataBaseInteractionInterface<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return BookQuestionsTable.updateQuestions(dbWrite, questions, bookId);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                listener.onResponseFromDb(aBoolean);
            }
        }.execute();
    }

    /**
     * Saves one answer tied to questionId and bookId off the main thread; the listener may be
     * null.
     */
    public void updateAnswer(final QuestionAnswer answer, final int questionId, final int bookId,
                             final DataBaseInteractionInterface<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return BookAnswersTable.updateAnswer(dbWrite, answer, questionId, bookId);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (listener != null) {
                    listener.onResponseFromDb(aBoolean);
                }
            }
        }.execute();
    }

    /**
     * Removes the answer stored for questionId, with isOnline forwarded as for bookmarks.
     */
    public boolean removeAnswer(int questionId, boolean isOnline) {
        return BookAnswersTable.removeAnswerByQuestionId(dbWrite, questionId, isOnline);
    }

    /**
     * Synchronous read of answers saved offline but not yet synced.
     */
    public List<QuestionAnswer> getOfflineAnswers() {
        return BookAnswersTable.getOfflineAnswers(dbWrite);
    }

    /**
     * Synchronous read of answers deleted offline and waiting to be synced.
     */
    public List<QuestionAnswer> getOfflineDeletedAnswers() {
        return BookAnswersTable.getOfflineDeletedAnswers(dbWrite);
    }

    /**
     * Stores a batch of comments for bookId off the main thread.
     */
    public void updateComments(final CommentCollection comments, final int bookId,
                               final DataBaseInteractionInterface<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return BookCommentsTable.updateComments(dbWrite, comments, bookId);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                listener.onResponseFromDb(aBoolean);
            }
        }.execute();
    }

    /**
     * Synchronous save of a single comment.
     */
    public boolean updateComment(Comment comment) {
        return BookCommentsTable.updateComment(dbWrite, comment);
    }

    /**
     * Passes both the server comment id and the local rowId, so a comment created offline, which
     * may have no server id yet, can still be found by its row; the listener may be null.
     */
    public void removeCommentById(final int id, final int rowId, final boolean isOnline, final DataBaseInteractionInterface<Boolean> listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return BookCommentsTable.removeCommentById(dbWrite, id, rowId, isOnline);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (listener != null) {
                    listener.onResponseFromDb(aBoolean);
                }
            }
        }.execute();
    }

    /**
     * Synchronous insert of a comment created locally, to be picked up later by
     * getOfflineComments.
     */
    public boolean createOfflineComment(Comment comment) {
        return BookCommentsTable.createOfflineComment(dbWrite, comment);
    }

    /**
     * Reads one book's comments on a background thread.
     */
    public void getComments(final int bookId, final DataBaseInteractionInterface<CommentCollection> listener) {
        new AsyncTask<Void, Void, CommentCollection>() {

            @Override
            protected CommentCollection doInBackground(Void... params) {
                return BookCommentsTable.getComments(dbWrite, bookId);
            }

            @Override
            protected void onPostExecute(CommentCollection commentCollection) {
                super.onPostExecute(commentCollection);
                listener.onResponseFromDb(commentCollection);
            }
        }.execute();
    }

    /**
     * Synchronous read of the offline comments for bookId.
     */
    public List<Comment> getOfflineComments(int bookId) {
        return BookCommentsTable.getOfflineComments(dbWrite, bookId);
    }

    /**
     * Synchronous read of comments deleted offline, across all books.
     */
    public List<Comment> getOfflineDeletedComments() {
        return BookCommentsTable.getOfflineDeletedComments(dbWrite);
    }

    /**
     * Synchronous read of one book's supplements.
     */
    public SupplementCollection getSupplementsByBookId(int bookId) {
        return BookSupplementsTable.getSupplementsByBookId(dbWrite, bookId);
    }

    /**
     * Records where a supplement's file was stored on the device, keyed by supplementId.
     */
    public boolean updateSupplementPath(int supplementId, String localPath) {
        return BookSupplementsTable.updateSupplementPath(dbWrite, supplementId, localPath);
    }

    /**
     * Reads one book's chapters on a background thread and delivers them to listener, the last of
     * the AsyncTask wrappers.
     */
    public void getBookChapters(final int bId, final DataBaseInteractionInterface<ChapterCollection> listener) {
        new AsyncTask<Void, Void, ChapterCollection>() {

            @Override
            protected ChapterCollection doInBackground(Void... params) {
                return BookChaptersTable.getBookChapters(dbWrite, bId);
            }

            @Override
            protected void onPostExecute(ChapterCollection chapterCollection) {
                super.onPostExecute(chapterCollection);
                listener.onResponseFromDb(chapterCollection);
            }
        }.execute();
    }
}
