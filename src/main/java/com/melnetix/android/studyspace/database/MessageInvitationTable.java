/*
 * Stores invitation records attached to messages in a local SQLite table and rebuilds Invitation
 * objects from it, matching rows by invitation_id rather than by the row _id. MessagesTable drives
 * it. When a message with a nonzero invitation id is saved, it calls updateInvitation; when
 * messages are loaded, it calls getInvitationById for each positive id. Rows carry no owner
 * column, so one invitation row serves every user whose messages point to it.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.objects.Invitation;

public final class MessageInvitationTable implements BaseColumns, DatabaseConstants {
    public static final String DATABASE_CREATE_MESSAGE_INVITATIONS = "CREATE TABLE message_invitations ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "invitation_id INTEGER, invite_group_id INTEGER, "
            + "invite_org_id INTEGER, invite_ticket TEXT, "
            + "invite_leader TEXT);";

    private static final String TABLE_MESSAGE_INVITATIONS = "message_invitations";

    private static final String KEY_INVITATION_ID = "invitation_id";
    private static final String KEY_INVITE_GROUP_ID = "invite_group_id";
    private static final String KEY_INVITE_ORG_ID = "invite_org_id";
    private static final String KEY_INVITE_TICKET = "invite_ticket";
    private static final String KEY_INVITE_LEADER = "invite_leader";

    /**
     * Upserts by invitation_id: a presence check picks insert or update, and the result is true
     * only if that write touched a row. A null invitation means the message no longer carries one,
     * so the row for inviteId is deleted and true is returned whatever the delete count.
     */
    public static boolean updateInvitation(SQLiteDatabase db, Invitation invitation, int inviteId) {
        boolean isUpdated = true;
        if (invitation != null) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_INVITATION_ID, invitation.getId());
            initialValues.put(KEY_INVITE_GROUP_ID, invitation.getGroupId());
            initialValues.put(KEY_INVITE_ORG_ID, invitation.getOrganizationId());
            initialValues.put(KEY_INVITE_TICKET, invitation.getTicket());
            initialValues.put(KEY_INVITE_LEADER, invitation.getLeader());
            if (!isInvitationPresent(db, invitation.getId())) {
                isUpdated = db.insert(TABLE_MESSAGE_INVITATIONS, null, initialValues) > 0;
            } else {
                isUpdated = db.update(TABLE_MESSAGE_INVITATIONS, initialValues, KEY_INVITATION_ID+ " = ?",
                        new String[]{String.valueOf(invitation.getId())}) > 0;
            }
        } else {
            removeInvitation(db, inviteId);
        }
        return isUpdated;
    }

    /**
     * Any row with a matching invitation_id counts, so duplicate rows still report present.
     */
    private static boolean isInvitationPresent(SQLiteDatabase db, int invitationId) {
        Cursor invitationCursor = db.query(TABLE_MESSAGE_INVITATIONS, null, KEY_INVITATION_ID + " = ?",
                new String[]{String.valueOf(invitationId)}, null, null, null);
        boolean isPresent = invitationCursor.moveToFirst();
        invitationCursor.close();
        return isPresent;
    }

    /**
     * Returns null when no row matches; with several matches only the first row the query yields
     * is converted.
     */
    public static Invitation getInvitationById(SQLiteDatabase db, int inviteId) {
        Invitation invitation = null;
        Cursor invitationCursor = db.query(TABLE_MESSAGE_INVITATIONS, null, KEY_INVITATION_ID + " = ?",
                new String[]{String.valueOf(inviteId)}, null, null, null);
        boolean isPresent = invitationCursor.moveToFirst();
        if (isPresent) {
            invitation = convertCursorToInvitation(invitationCursor);
        }
        invitationCursor.close();
        return invitation;
    }

    private static boolean removeInvitation(SQLiteDatabase db, int id) {
        return db.delete(TABLE_MESSAGE_INVITATIONS, KEY_INVITATION_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Reads columns by name from the cursor's current row, so the cursor must already be
     * positioned; the caller's moveToFirst does that.
     */
    private static Invitation convertCursorToInvitation(Cursor c) {
        Invitation invitation = new Invitation();
        invitation.setId(c.getInt(c.getColumnIndex(KEY_INVITATION_ID)));
        invitation.setGroupId(c.getInt(c.getColumnIndex(KEY_INVITE_GROUP_ID)));
        invitation.setOrganizationId(c.getInt(c.getColumnIndex(KEY_INVITE_ORG_ID)));
        invitation.setTicket(c.getString(c.getColumnIndex(KEY_INVITE_TICKET)));
        invitation.setLeader(c.getInt(c.getColumnIndex(KEY_INVITE_LEADER)));
        return invitation;
    }
}
