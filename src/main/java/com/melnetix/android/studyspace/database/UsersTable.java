/*
 * Stores and reads the app's user data in a single SQLite table through static helpers that each
 * take an open SQLiteDatabase from the caller. The write paths choose between update and insert by
 * first probing for a matching row, and they report true only when at least one new row was
 * inserted. Group sync runs as mark, upsert, sweep, so group rows missing from the latest list are
 * removed. Read paths run a query, map the rows into UserInfo, GroupUser or Recipient objects, and
 * close the cursor before returning; setUsers also sorts group members into admin, member and
 * unapproved lists.
 */
package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melnetix.android.studyspace.objects.GroupDetailsCollection;
import com.melnetix.android.studyspace.objects.GroupUser;
import com.melnetix.android.studyspace.objects.Recipient;
import com.melnetix.android.studyspace.objects.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One "users" table holds three kinds of rows: profile rows found by uid with no group_id or
 * organization_id, group rows found by id and group_id, and organization rows found by
 * organization_id and uid. Each writer fills only its own columns, and the rest stay NULL.
 */
public final class UsersTable implements BaseColumns, DatabaseConstants {

	private static final String KEY_FIRST_NAME = "first_name";
	private static final String KEY_LAST_NAME = "last_name";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_IS_UNAPPROVED = "is_approved";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_TIMEZONE = "timezone";
	private static final String KEY_POSTAL_CODE = "postal_code";
	private static final String KEY_CITY = "city";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_STATE_PROVINCE = "state_province";
	private static final String KEY_APPROVED_AT = "approved_at";
	private static final String KEY_APPROVED_BY = "approved_by";
	/**
	 * Set to 1 only when group sync inserts a row, and group updates do not write it, so an
	 * existing member is never re-flagged; unhighlightNewMembers resets it to 0.
	 */
	private static final String KEY_GROUP_MEMBER_NEW = "new_member";
    private static final String KEY_CONFIRM_EMAIL = "confirm_email";
    /**
     * Selects the profile row of a uid. Group and organization sync always write an int group_id
     * or organization_id, so their rows never match this filter.
     */
    private static final String PROFILE_ROW = "uid = ? AND group_id IS NULL AND organization_id IS NULL";

    /**
     * One column set serves every row kind. _id is the SQLite row key, while uid, id, group_id and
     * organization_id are the values the queries here filter on.
     */
    public static final String DATABASE_CREATE_USERS = "CREATE TABLE "
			+ "users (_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, "
            + "organization_id INTEGER, "
			+ "id INTEGER, " + KEY_FIRST_NAME + " TEXT, "
			+ KEY_LAST_NAME + " TEXT, " + KEY_EMAIL + " TEXT, "
			+ KEY_GENDER + " INTEGER, "
			+ "link_to_avatar TEXT, " + KEY_TIMEZONE + " TEXT, "
			+ KEY_PHONE + " TEXT, " + KEY_ADDRESS + " TEXT, " + KEY_COUNTRY
			+ " TEXT, " + KEY_USER_NAME + " TEXT, " + KEY_CITY + " TEXT, "
			+ KEY_STATE_PROVINCE + " TEXT, " + KEY_POSTAL_CODE + " TEXT, "
			+ KEY_APPROVED_AT + " TEXT, " + KEY_APPROVED_BY + " INTEGER, "
			+ "is_deleted INTEGER, " + KEY_IS_UNAPPROVED + " INTEGER, "
			+ "group_id INTEGER, "
			+ "leader INTEGER, " + KEY_GROUP_MEMBER_NEW
			+ " INTEGER, " + KEY_CONFIRM_EMAIL
			+ " TEXT);";

	/**
	 * Upserts the profile row for the uid. Only the insert branch increments the count, so the
	 * result is true after an insert and false after an update of an existing row.
	 */
	public static boolean updateUserInfo(final SQLiteDatabase mDb, final UserInfo userInfo) {
		int updated = 0;
        final ContentValues initialValues = new ContentValues();
		initialValues.put("uid", userInfo.getUserId());
		initialValues.put(KEY_FIRST_NAME, userInfo.getFirstName());
		initialValues.put(KEY_LAST_NAME, userInfo.getLastName());
		initialValues.put(KEY_EMAIL, userInfo.getEmail());
		initialValues.put(KEY_GENDER, userInfo.getGender());
		initialValues.put("link_to_avatar", userInfo.getAvatarLink());
		initialValues.put(KEY_TIMEZONE, userInfo.getTimezone());
		initialValues.put(KEY_PHONE, userInfo.getPhone());
		initialValues.put(KEY_ADDRESS, userInfo.getAddress());
		initialValues.put(KEY_COUNTRY, userInfo.getCountry());
		initialValues.put(KEY_CITY, userInfo.getCity());
		initialValues.put(KEY_STATE_PROVINCE, userInfo.getStateProvince());
		initialValues.put(KEY_POSTAL_CODE, userInfo.getPostalCode());
        initialValues.put(KEY_CONFIRM_EMAIL, userInfo.getConfirm_email());

		// Only the profile row is looked for and updated; group and organization rows with this
		// uid are left to their own syncs.
		if (UsersTable.isUserPresent(mDb, userInfo.getUserId())) {
			mDb.update("users", initialValues, PROFILE_ROW, new String[] { userInfo.getUserId() });

		} else {

			// insert returns the new rowid, or -1 on failure, so a failed insert leaves the result
			// false.
			if (mDb.insert("users", null, initialValues) > 0)
				updated++;
		}
		return updated > 0 ? true : false;
	}

    /**
     *  All users of the group are first marked as deleted. The received users are then inserted or updated,
     *  which clears the delete flag. In the end all users still marked as deleted are removed.
     * @param mDb - database
     * @param groupUsers - all users that are related to a particular group
     * @param groupId - id of the group
     * @return boolean indicating if any new user was inserted.
     */
	static boolean updateGroupUsersDetails(final SQLiteDatabase mDb,
			final List<GroupUser> groupUsers, final int groupId) {
		int updated = 0;
        // Must run before the loop. Every row of groupId gets is_deleted = 1, and only the rows
        // the loop rewrites with is_deleted = 0 survive removeDeleted.
        markGroupUsersAsDeleted(mDb, groupId);

		for (GroupUser user : groupUsers) {
			final ContentValues initialValues = new ContentValues();
			initialValues.put("id", user.getId());
			initialValues.put("group_id", user.getGroupId());
			initialValues.put("uid", user.getUserId());
			initialValues.put("leader", user.isLeader());
			initialValues.put(KEY_APPROVED_AT, user.getApprovedAt());
			initialValues.put(KEY_APPROVED_BY, user.getApprovedBy());
			initialValues.put(KEY_USER_NAME, user.getUserName());
			initialValues.put(KEY_EMAIL, user.getEmail());
			initialValues.put("link_to_avatar", user.getLinkToAvatar());
			initialValues.put(KEY_IS_UNAPPROVED, user.isUnApproved());
			// Clearing the flag here is what keeps the row from being removed by the sweep at the
			// end.
			initialValues.put("is_deleted", 0);

			// The probe matches on id alone across all rows of the table, and the update uses the
			// same filter.
			if (UsersTable.isGroupUserPresent(mDb, user.getId())) {
				mDb.update("users", initialValues, "id = ? ",
						new String[] { String.valueOf(user.getId()) });

			} else {
                // Only new rows get the flag; updated rows keep whatever new_member value they
                // had.
                initialValues.put(KEY_GROUP_MEMBER_NEW, 1);
				if (mDb.insert("users", null, initialValues) > 0)
					updated++;
			}

		}
        // Example: group 5 holds rows with id 1, 2 and 3, and the server sends 2, 3 and 4. Row 1
        // still has is_deleted = 1 and is deleted here. Rows 2 and 3 are updated, 4 is inserted
        // with new_member = 1, and the method returns true. An empty list removes every row of the
        // group.
        removeDeleted(mDb, groupId);
		return updated > 0 ? true : false;
	}

    /**
     * Sets the flag on every row with this group_id, whatever value it held before.
     */
    private static void markGroupUsersAsDeleted(final SQLiteDatabase mDb, int groupId) {
        final ContentValues deleteValues = new ContentValues();
        deleteValues.put("is_deleted", 1);
        mDb.update("users", deleteValues, "group_id = ? ",
                new String[] { String.valueOf(groupId) });
    }

    /**
     * Deletes only the rows of this group that are still flagged 1 after the upsert loop.
     */
    private static void removeDeleted(SQLiteDatabase mDb, int groupId) {
        mDb.delete("users", "group_id = ? AND is_deleted = ?",
                new String[] { String.valueOf(groupId), String.valueOf(1) });
    }

    /**
     * Receives all the organization users connected to a specific organization and either inserts or updates their details
     * @param mDb - database of the application
     * @param users - users to be updated to (their details)
     * @return boolean value indicating if any new user was inserted
     */
    public static boolean updateOrganizationUsersDetails(final SQLiteDatabase mDb, final List<GroupUser> users){

        // Unlike group sync there is no sweep here, so organization rows missing from users stay
        // in the table until removeUsersByOrganizationId runs.
        int updated = 0;
        for (GroupUser user :users){
            final ContentValues initialValues = new ContentValues();
            initialValues.put("uid", user.getUserId());
            initialValues.put(KEY_EMAIL, user.getEmail());
            initialValues.put(KEY_USER_NAME, user.getUserName());
            initialValues.put("link_to_avatar", user.getLinkToAvatar());
            initialValues.put("organization_id", user.getOrganizationId());

            // Rows are keyed by the pair of organization and uid, so one uid can have one row in
            // each organization.
            if (UsersTable.isOrganizationUserPresent(mDb, user.getUserId(), user.getOrganizationId())) {
                mDb.update("users", initialValues, "organization_id = ? AND uid = ?",
                        new String[]{String.valueOf(user.getOrganizationId()), String.valueOf(user.getUserId())});

            } else {
                if (mDb.insert("users", null, initialValues) > 0)
                    updated++;
            }
        }
        return updated > 0;
    }

    /**
	 * Checks if a profile record with the specified uid is present
	 * 
	 * @param uId - user id to look for
	 * @return true if such a record exists
	 */
	private static boolean isUserPresent(final SQLiteDatabase mDb, final String uId) {
		// A row with this uid but with group_id or organization_id set does not count, so a user
		// known only from a group or organization still gets a separate profile row inserted.
		final Cursor c = mDb.query("users", null, PROFILE_ROW,
				new String[] { uId }, null, null, null);
		// moveToFirst returns false on an empty result, which serves as the existence test; the
		// cursor is closed before the answer is returned.
		final boolean contains = c.moveToFirst();
		c.close();
		return contains;
	}

	private static boolean isGroupUserPresent(final SQLiteDatabase mDb, final int id) {
		final Cursor c = mDb.query("users", null, "id = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		final boolean contains = c.moveToFirst();
		c.close();
		return contains;
	}

    private static boolean isOrganizationUserPresent(final SQLiteDatabase mDb, final int uId, final int oId){
        final Cursor c = mDb.query("users", null, "organization_id = ? AND uid = ?",
                new String[] { String.valueOf(oId), String.valueOf(uId) }, null, null, null);
        final boolean contains = c.moveToFirst();
        c.close();
        return contains;

    }

	/**
	 * Reads every row of the group named by details.getInfo().getId(), fills the three lists on
	 * details, and returns that same object.
	 */
	public static GroupDetailsCollection setUsers(final SQLiteDatabase mDb,
			final GroupDetailsCollection details) {

		final List<GroupUser> groupUsers;
		int groupId = details.getInfo().getId();
		final Cursor groupIdCursor = mDb.query("users", null, "group_id = ?",
				new String[] { String.valueOf(groupId) }, null, null,
				null);
		groupUsers = convertCursorToGroupUsers(groupIdCursor);
		groupIdCursor.close();

		final List<GroupUser> admins = new ArrayList<GroupUser>();
		final List<GroupUser> members = new ArrayList<GroupUser>();
		final List<GroupUser> unapprovedMembers = new ArrayList<GroupUser>();

		for (final GroupUser user : groupUsers) {
			// Leaders are checked first and go into both admins and members, so a leader flagged
			// unapproved still lands in admins. Other unapproved users go only into
			// unapprovedMembers. Example: one leader, one approved user and one unapproved user
			// give admins 1, members 2 and unapproved 1.
			if (user.isLeader()) {
				admins.add(user);
				members.add(user);

			} else if (user.isUnApproved()) {
				unapprovedMembers.add(user);

			} else {
				members.add(user);
			}
		}

		details.setAdmins(admins);
		details.setMembers(members);
		details.setUnapprovedMembers(unapprovedMembers);
		return details;

	}

    /**
     * Returns one GroupUser per row with this organization_id, mapped from the organization
     * columns only. An organization with no rows gives an empty list.
     */
    public static List<GroupUser> getUsersForOrganization(final SQLiteDatabase mDb, final int oId){
        final List<GroupUser> allMembers;
        final Cursor organizationCursor = mDb.query("users", null, "organization_id = ?",
                new String[] { String.valueOf(oId) }, null, null,
                null);

        allMembers = convertCursorToOrganizationUsers(organizationCursor);
        organizationCursor.close();


        return allMembers;
    }

	/**
	 * Returns an empty UserInfo, not null, when no profile row exists for the uid, so a null check
	 * cannot detect a missing row.
	 */
	public static UserInfo getUserById(final SQLiteDatabase mDb, final int uId) {
		UserInfo user = new UserInfo();
		final Cursor userCursor = mDb.query("users", null, PROFILE_ROW,
				new String[] { String.valueOf(uId) }, null, null,
				null);
		final boolean contains = userCursor.moveToFirst();
		if (contains) {
			user = convertCursorToObjects(userCursor);
		}
		userCursor.close();

		return user;
	}

	/**
	 * Returns null when the uid has no row in the group; otherwise only uid, user name and email
	 * are read from the first matching row.
	 */
	public static Recipient getGroupUserById(final SQLiteDatabase mDb, final int uId, final int groupId) {
		Recipient user = null;
		final Cursor groupIdCursor = mDb.query("users", null, "group_id = ? AND uid = ?",
				new String[] {
				String.valueOf(groupId), String.valueOf(uId) }, null, null,
				null);
		final boolean contains = groupIdCursor.moveToFirst();
		if (contains) {
			user = convertCursorToRecipient(groupIdCursor);
		}
		groupIdCursor.close();

		return user;
	}

    /**
     * Same lookup as getGroupUserById, keyed on organization instead of group, and null when
     * absent.
     */
    public static Recipient getOrgUserById(final SQLiteDatabase mDb, final int uId, final int oId) {
        Recipient user = null;
        final Cursor userCursor = mDb.query("users", null, "organization_id = ? AND uid = ?",
                new String[] {
                String.valueOf(oId), String.valueOf(uId) }, null, null,
                null);
        final boolean contains = userCursor.moveToFirst();
        if (contains) {
            user = convertCursorToRecipient(userCursor);
        }
        userCursor.close();

        return user;
    }

	/**
	 * Clears new_member only on the group's rows that are flagged 1. Returns true if at least one
	 * row changed, so a second call in a row returns false.
	 */
	public static boolean unhighlightNewMembers(final SQLiteDatabase mDb, final int groupId) {
		final ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_GROUP_MEMBER_NEW, 0);
		return mDb.update("users", updateValues, "group_id = ? AND " + KEY_GROUP_MEMBER_NEW + " = ?",
				new String[] { String.valueOf(groupId), String.valueOf(1) }) > 0;
	}

	/**
	 * Matches on uid alone, so the profile row and every group and organization row of that user
	 * are deleted together.
	 */
	public static boolean removeUserById(final SQLiteDatabase mDb, final int uId) {
		return mDb.delete("users", "uid = ?",
				new String[] { String.valueOf(uId) }) > 0;

	}

	/**
	 * Removes the group's member rows without touching profile rows or organization rows, which
	 * have no group_id.
	 */
	public static boolean removeUsersByGroupId(final SQLiteDatabase mDb, final int gId) {
		return mDb.delete("users", "group_id = ?",
				new String[] { String.valueOf(gId) }) > 0;

	}

    /**
     * Returns true only if at least one organization row was deleted.
     */
    public static boolean removeUsersByOrganizationId(final SQLiteDatabase mDb, final int oId) {
        return mDb.delete("users", "organization_id = ?",
                new String[] { String.valueOf(oId) }) > 0;
    }

	/**
	 * Expects the cursor to be on a row already, as getUserById ensures with moveToFirst. Returns
	 * null only for a null cursor.
	 */
	private static UserInfo convertCursorToObjects(final Cursor c) {
		UserInfo user = null;
		if (c != null) {
			user = new UserInfo();
			user.setUserId(c.getString(c.getColumnIndex("uid")));
			user.setFirstName(c.getString(c.getColumnIndex(KEY_FIRST_NAME)));
			user.setLastName(c.getString(c.getColumnIndex(KEY_LAST_NAME)));
			user.setEmail(c.getString(c.getColumnIndex(KEY_EMAIL)));
			user.setGender(c.getString(c.getColumnIndex(KEY_GENDER)));
			user.setAvatarLink(c.getString(c.getColumnIndex("link_to_avatar")));
			user.setTimezone(c.getString(c.getColumnIndex(KEY_TIMEZONE)));
			user.setPhone(c.getString(c.getColumnIndex(KEY_PHONE)));
			user.setAddress(c.getString(c.getColumnIndex(KEY_ADDRESS)));
			user.setCountry(c.getString(c.getColumnIndex(KEY_COUNTRY)));
			user.setCity(c.getString(c.getColumnIndex(KEY_CITY)));
			user.setStateProvince(c.getString(c.getColumnIndex(KEY_STATE_PROVINCE)));
			user.setPostalCode(c.getString(c.getColumnIndex(KEY_POSTAL_CODE)));
            user.setConfirm_email(c.getString(c.getColumnIndex(KEY_CONFIRM_EMAIL)));
		}
		return user;
	}

	/**
	 * Walks positions 0 to getCount minus 1 and maps each row; the caller still owns the cursor
	 * and closes it.
	 */
	private static List<GroupUser> convertCursorToGroupUsers(final Cursor c) {
		final List<GroupUser> users = new ArrayList<GroupUser>();
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			users.add(convertCursorToGroupUser(c));
		}
		return users;
	}

	private static GroupUser convertCursorToGroupUser(final Cursor c) {
		final GroupUser user =  new GroupUser();
		user.setId(c.getInt(c.getColumnIndex("id")));
		user.setGroupId(c.getInt(c.getColumnIndex("group_id")));
		user.setUserId(c.getInt(c.getColumnIndex("uid")));
		// Stored flags become booleans by comparison with 1, so any other value, 0 included, reads
		// as false.
		user.setLeader(c.getInt(c.getColumnIndex("leader")) == 1);
		user.setApprovedAt(c.getString(c.getColumnIndex(KEY_APPROVED_AT)));
		user.setApprovedBy(c.getInt(c.getColumnIndex(KEY_APPROVED_BY)));
		user.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
		user.setEmail(c.getString(c.getColumnIndex(KEY_EMAIL)));
		user.setLinkToAvatar(c.getString(c.getColumnIndex("link_to_avatar")));
		user.setNewMember(c.getInt(c.getColumnIndex(KEY_GROUP_MEMBER_NEW)) == 1);
		user.setUnApproved(c.getInt(c.getColumnIndex(KEY_IS_UNAPPROVED)) == 1);
		return user;
	}

	/**
	 * The Recipient id is the uid, not the row's id column, and its name comes from user_name.
	 */
	private static Recipient convertCursorToRecipient(final Cursor c) {
		final Recipient user = new Recipient();
		user.setId(c.getInt(c.getColumnIndex("uid")));
		user.setName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
		user.setEmail(c.getString(c.getColumnIndex(KEY_EMAIL)));
		return user;
	}

    /**
     * Sets only the organization columns on each GroupUser; group fields such as id, leader and
     * approval are not read from the row.
     */
    private static List<GroupUser> convertCursorToOrganizationUsers(final Cursor c) {
        final List<GroupUser> users = new ArrayList<GroupUser>();
        for (int i = 0; i < c.getCount(); i++) {
            final GroupUser user =  new GroupUser();
            c.moveToPosition(i);
            user.setUserId(c.getInt(c.getColumnIndex("uid")));
            user.setEmail(c.getString(c.getColumnIndex(KEY_EMAIL)));
            user.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
            user.setLinkToAvatar(c.getString(c.getColumnIndex("link_to_avatar")));
            user.setOrganizationId(c.getInt(c.getColumnIndex("organization_id")));
            users.add(user);
        }
        return users;
    }
}
