/*
 * Keeps the signed-in user's messages in a local SQLite table so that inbox, sent and trash lists,
 * unread counts and pending actions work offline. Server messages enter through updateMessage,
 * which upserts by message_id and owner and hands any invitation to MessageInvitationTable.
 * getMessagesByType picks a folder query and converts rows back, loading invitations again.
 * Folders are encoded in the message_from text ("null" inbox, "1" sent, "2" synced trash) plus the
 * message_is_deleted flag. Local read and delete actions set flags that getUnsyncReadMessages and
 * getTrashToSync report, and every query here is tied to PreferenceHelper.getUserId().
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.Message;
import com.melnetix.android.studyspace.objects.MessagesCollection;

import java.util.ArrayList;
import java.util.List;

public final class MessagesTable implements BaseColumns, DatabaseConstants {
    /**
     * Schema run when the database is created; rows are told apart by message_id together with
     * owner_id, not by the AUTOINCREMENT _id.
     */
    public static final String DATABASE_CREATE_MESSAGES = "CREATE TABLE messages ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "message_id INTEGER, sender_id INTEGER, "
            + "owner_id INTEGER, replied_id INTEGER, "
            + "subject TEXT, text TEXT, "
            + "deleted_at TEXT, created_at TEXT, "
            + "emptied_at TEXT, sender_name TEXT, "
            + "link_to_avatar TEXT, is_read INTEGER, "
            + "message_from TEXT, recipients TEXT, "
            + "message_type INTEGER, message_is_deleted INTEGER, "
            + "offline_read INTEGER, invitation_id INTEGER, "
            + "message_type_id TEXT);";

    private static final String TABLE_MESSAGES = "messages";

    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_SENDER_ID = "sender_id";
    private static final String KEY_REPLIED_ID = "replied_id";
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_DELETED_AT = "deleted_at";
    private static final String KEY_EMPTIED_AT = "emptied_at";
    private static final String KEY_SENDER_NAME = "sender_name";
    private static final String KEY_IS_READ = "is_read";
    private static final String KEY_MESSAGE_IS_DELETED = "message_is_deleted";
    private static final String KEY_OFFLINE_READ = "offline_read";
    private static final String KEY_FROM = "message_from";
    private static final String KEY_RECIPIENTS = "recipients";
    private static final String KEY_MESSAGE_TYPE = "message_type";
    private static final String KEY_MESSAGE_TYPE_ID = "message_type_id";
    private static final String KEY_INVITATION_ID = "invitation_id";

    /**
     * Returns true if at least one message was inserted or updated; an empty collection gives
     * false. Each message is written on its own, so one failed write does not stop the rest.
     */
    public static boolean updateMessages(SQLiteDatabase db, MessagesCollection messages) {
        int createdCount = 0;
        for (Message message : messages.getMessages()) {
            if(updateMessage(db, message))
                createdCount++;
        }
        return createdCount > 0;
    }

    /**
     * Builds the full column set, then upserts by message_id and owner_id. On update,
     * message_is_deleted and offline_read are not in the values, so a deletion or read made
     * offline survives a refresh from the server. The is_read and message_from columns, however,
     * are overwritten with the incoming values.
     */
    public static boolean updateMessage(SQLiteDatabase db, Message message) {
        boolean isUpdated = true;
        ContentValues initialValues = new ContentValues();
        initialValues.put("owner_id", PreferenceHelper.getUserId());
        initialValues.put(KEY_MESSAGE_ID, message.getId());
        initialValues.put(KEY_SENDER_ID, message.getSenderId());
        initialValues.put(KEY_REPLIED_ID, message.getRepliedId());
        initialValues.put(KEY_SUBJECT, message.getSubject());
        initialValues.put("text", message.getText());
        initialValues.put(KEY_DELETED_AT, message.getDeletedAt());
        initialValues.put("created_at", message.getCreatedAt());
        initialValues.put(KEY_EMPTIED_AT, message.getEmptiedAt());
        initialValues.put(KEY_SENDER_NAME, message.getSenderName());
        initialValues.put("link_to_avatar", message.getAvatarLink());
        initialValues.put(KEY_IS_READ, message.isRead());
        initialValues.put(KEY_FROM, message.getFrom());
        initialValues.put(KEY_RECIPIENTS, message.getId());
        initialValues.put(KEY_MESSAGE_TYPE, message.getMessageType());
        initialValues.put(KEY_MESSAGE_TYPE_ID, message.getMessageTypeId());
        // The invitation id is written only when nonzero. The invitation row itself is upserted,
        // or deleted if the message's invitation object is null.
        if (message.getInvitationId() != 0) {
            initialValues.put(KEY_INVITATION_ID, message.getInvitationId());
            MessageInvitationTable.updateInvitation(db, message.getInvitation(), message.getInvitationId());
        }
        if (isMessagePresent(db, message.getId())) {
            isUpdated = db.update(TABLE_MESSAGES, initialValues, KEY_MESSAGE_ID + " = ? AND owner_id = ?",
                    new String[]{String.valueOf(message.getId()), PreferenceHelper.getUserId()}) > 0;
        } else {
            // New rows start with no pending deletion and no pending read to sync.
            initialValues.put(KEY_MESSAGE_IS_DELETED, 0);
            initialValues.put(KEY_OFFLINE_READ, 0);
            isUpdated = db.insert(TABLE_MESSAGES, null, initialValues) > 0;
        }
        return isUpdated;
    }

    /**
     * Presence check scoped to the current owner; updateMessage uses it to choose between insert
     * and update.
     */
    static boolean isMessagePresent(SQLiteDatabase db, int mId) {
        Cursor cursor = db.query(TABLE_MESSAGES, null, KEY_MESSAGE_ID + " = ? AND owner_id = ?",
                new String[]{String.valueOf(mId), PreferenceHelper.getUserId()}, null, null, null);
        boolean isPresent = cursor.moveToFirst();
        cursor.close();
        return isPresent;
    }

    private static Cursor getMessages(SQLiteDatabase db, int type) {
        Cursor messages;
        // 1 = sent, 2 = trash, anything else = inbox
        switch (type) {
            case 1:
                messages = getSentMessages(db);
                break;
            case 2:
                messages = getTrashMessages(db);
                break;
            default:
                messages = getInboxMessages(db);
                break;
        }
        return messages;
    }

    /**
     * Inbox rows carry the literal text "null" in message_from, not SQL NULL, so only rows written
     * with that text match. Rows pending deletion are excluded, and the newest come first.
     */
    private static Cursor getInboxMessages(SQLiteDatabase db) {
        return db.query(TABLE_MESSAGES, null, KEY_FROM + " = ? AND "
                        + KEY_MESSAGE_IS_DELETED + " = ? AND owner_id = ?",
                new String[]{"null", String.valueOf(0), PreferenceHelper.getUserId()}, null, null, "created_at DESC");
    }

    private static Cursor getSentMessages(SQLiteDatabase db) {
        return db.query(TABLE_MESSAGES, null, KEY_FROM + " = ? AND "
                        + KEY_MESSAGE_IS_DELETED + " = ? AND owner_id = ?",
                new String[]{String.valueOf(1), String.valueOf(0), PreferenceHelper.getUserId()}, null, null, "created_at DESC");
    }

    /**
     * Trash is the union of synced trash (message_from "2") and rows deleted locally but not yet
     * synced (message_is_deleted = 1). A message therefore appears here as soon as it is deleted
     * offline.
     */
    private static Cursor getTrashMessages(SQLiteDatabase db) {
        return db.query(TABLE_MESSAGES, null, "( " + KEY_FROM + " = ? OR "
                        + KEY_MESSAGE_IS_DELETED + " = ? ) AND owner_id = ?",
                new String[]{String.valueOf(2), String.valueOf(1), PreferenceHelper.getUserId()}, null, null, "created_at DESC");
    }


    /**
     * Closes the cursor after conversion. Conversion also runs one invitation query per message
     * with a positive invitation id.
     */
    public static MessagesCollection getMessagesByType(SQLiteDatabase db, int type) {
        Cursor messages = getMessages(db, type);
        MessagesCollection messagesCollection = convertCursorToObjects(db, messages);
        messages.close();
        return messagesCollection;
    }

    /**
     * Counts rows with is_read = 0 for the owner across every folder, trash included; returns 0 if
     * the cursor comes back empty.
     */
    public static int getNewMessagesCount(SQLiteDatabase db) {
        String sqlQuery = "SELECT COUNT(*) count from " + TABLE_MESSAGES
                + " where " + KEY_IS_READ + " = 0 AND owner_id = ?";
        Cursor rowsCount = db.rawQuery(sqlQuery, new String[]{String.valueOf(PreferenceHelper.getUserId())});
        int newMessagesCount = 0;
        if(rowsCount.moveToFirst()){
            newMessagesCount = rowsCount.getInt(rowsCount.getColumnIndex("count"));
        }
        rowsCount.close();
        return newMessagesCount;
    }

    /**
     * Marks the message read and sets offline_read to 1, so getUnsyncReadMessages reports it until
     * clearOfflineReadStatus resets the flag. Returns false if no row for this owner matched.
     */
    public static boolean setAsRead(SQLiteDatabase db, int id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_IS_READ, true);
        initialValues.put(KEY_OFFLINE_READ, 1);
        return db.update(TABLE_MESSAGES, initialValues, KEY_MESSAGE_ID + " = ? AND owner_id = ?",
                new String[]{String.valueOf(id), PreferenceHelper.getUserId()}) > 0;
    }

    /**
     * Only synced trash (message_from "2") is removed. Rows still flagged message_is_deleted = 1
     * stay, so getTrashToSync keeps reporting them.
     */
    public static boolean emptyTrashMessages(SQLiteDatabase db) {
        return db.delete(TABLE_MESSAGES, KEY_FROM + " = ? AND owner_id = ?",
                new String[]{String.valueOf(2), PreferenceHelper.getUserId()}) > 0;
    }

    public static boolean clearOfflineReadStatus(SQLiteDatabase db, int id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_OFFLINE_READ, 0);
        return db.update(TABLE_MESSAGES, initialValues, KEY_MESSAGE_ID + " = ? AND owner_id = ?",
                new String[]{String.valueOf(id), PreferenceHelper.getUserId()}) > 0;
    }

    /**
     * Collects message ids with offline_read = 1; no matching rows gives an empty list, never
     * null.
     */
    public static List<Integer> getUnsyncReadMessages(SQLiteDatabase db) {
        List<Integer> unsyncedIds = new ArrayList<>();
        Cursor unSyncedRows = db.query(TABLE_MESSAGES, new String[]{KEY_MESSAGE_ID},
                KEY_OFFLINE_READ + " = ? AND owner_id = ?",
                new String[]{String.valueOf(1), PreferenceHelper.getUserId()}, null, null, null);
        if (unSyncedRows.moveToFirst()) {
            int rowsCount = unSyncedRows.getCount();
            for (int i = 0; i < rowsCount; i++) {
                unSyncedRows.moveToPosition(i);
                unsyncedIds.add(unSyncedRows.getInt(unSyncedRows.getColumnIndex(KEY_MESSAGE_ID)));
            }
        }
        unSyncedRows.close();
        return unsyncedIds;
    }

    /**
     * Collects ids of messages deleted locally (message_is_deleted = 1) and not yet marked synced
     * by setMessageAsDeleted; same empty-list rule as getUnsyncReadMessages.
     */
    public static List<Integer> getTrashToSync(SQLiteDatabase db) {
        List<Integer> unsyncedIds = new ArrayList<>();
        Cursor unSyncedRows = db.query(TABLE_MESSAGES, new String[]{KEY_MESSAGE_ID},
                KEY_MESSAGE_IS_DELETED + " = ? AND owner_id = ?",
                new String[]{String.valueOf(1), PreferenceHelper.getUserId()}, null, null, null);
        if (unSyncedRows.moveToFirst()) {
            int rowsCount = unSyncedRows.getCount();
            for (int i = 0; i < rowsCount; i++) {
                unSyncedRows.moveToPosition(i);
                unsyncedIds.add(unSyncedRows.getInt(unSyncedRows.getColumnIndex(KEY_MESSAGE_ID)));
            }
        }
        unSyncedRows.close();
        return unsyncedIds;
    }

    /**
     * With isSync false, only message_is_deleted becomes 1: the row leaves inbox and sent, shows
     * in trash and is reported by getTrashToSync. With isSync true, message_from becomes 2 and the
     * flag returns to 0. Example: message 42 deleted offline has flag 1; after the synced call it
     * has message_from "2" and flag 0, so it stays in trash but drops out of getTrashToSync.
     */
    public static boolean setMessageAsDeleted(SQLiteDatabase db, int messageId, boolean isSync) {
        ContentValues initialValues = new ContentValues();
        if (isSync) {
            // The integer 2 is stored as the text '2' under the column's TEXT affinity, so it
            // matches the string argument used by the trash queries.
            initialValues.put(KEY_FROM, 2);
        }
        initialValues.put(KEY_MESSAGE_IS_DELETED, isSync ? 0 : 1);
        return db.update(TABLE_MESSAGES, initialValues, KEY_MESSAGE_ID + " = ? AND owner_id = ?",
                new String[]{String.valueOf(messageId), PreferenceHelper.getUserId()}) > 0;
    }

    /**
     * Moves a message back by rewriting message_from to "null" (inbox) or "1" (sent).
     * message_is_deleted is left unchanged, so a row still flagged 1 stays out of those folders
     * and remains in trash.
     */
    public static boolean recoverMessage(SQLiteDatabase db, int messageId, boolean isInbox) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FROM, isInbox ? "null" : String.valueOf(1));
        return db.update(TABLE_MESSAGES, initialValues, KEY_MESSAGE_ID + " = ? AND owner_id = ?",
                new String[]{String.valueOf(messageId), PreferenceHelper.getUserId()}) > 0;
    }

    /**
     * Copies each row into a Message by column name; a null cursor gives an empty collection. The
     * owner_id, recipients, message_is_deleted and offline_read columns are not copied into the
     * Message.
     */
    private static MessagesCollection convertCursorToObjects(SQLiteDatabase db, Cursor c) {
        MessagesCollection messagesCollection = new MessagesCollection();
        List<Message> messages = new ArrayList<>();
        if (c != null) {
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                Message message = new Message();
                message.setId(c.getInt(c.getColumnIndex(KEY_MESSAGE_ID)));
                message.setSenderId(c.getInt(c.getColumnIndex(KEY_SENDER_ID)));
                message.setRepliedId(c.getInt(c.getColumnIndex(KEY_REPLIED_ID)));
                message.setSubject(c.getString(c.getColumnIndex(KEY_SUBJECT)));
                message.setText(c.getString(c.getColumnIndex("text")));
                message.setCreatedAt(c.getString(c.getColumnIndex("created_at")));
                message.setDeletedAt(c.getString(c.getColumnIndex(KEY_DELETED_AT)));
                message.setEmptiedAt(c.getString(c.getColumnIndex(KEY_EMPTIED_AT)));
                message.setSenderName(c.getString(c.getColumnIndex(KEY_SENDER_NAME)));
                message.setAvatarLink(c.getString(c.getColumnIndex("link_to_avatar")));
                message.setRead(c.getInt(c.getColumnIndex(KEY_IS_READ)) == 1);
                message.setFrom(c.getString(c.getColumnIndex(KEY_FROM)));
                message.setMessageType(c.getInt(c.getColumnIndex(KEY_MESSAGE_TYPE)));
                message.setMessageTypeId(c.getString(c.getColumnIndex(KEY_MESSAGE_TYPE_ID)));
                message.setInvitationId(c.getInt(c.getColumnIndex(KEY_INVITATION_ID)));
                // Only positive ids trigger a lookup; the attached invitation is null if its row
                // no longer exists.
                if (message.getInvitationId() > 0) {
                    message.setInvitation(MessageInvitationTable.getInvitationById(db, message.getInvitationId()));
                }
                messages.add(message);
            }
        }
        messagesCollection.setMessages(messages);
        return messagesCollection;
    }
}
