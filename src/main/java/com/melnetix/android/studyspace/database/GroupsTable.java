package com.melnetix.android.studyspace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.Group;
import com.melnetix.android.studyspace.objects.GroupDetailsCollection;
import com.melnetix.android.studyspace.objects.GroupUser;
import com.melnetix.android.studyspace.objects.GroupsCollection;
import com.melnetix.android.studyspace.objects.OrganizationDetailsCollection;
import com.melnetix.android.studyspace.objects.OrganizationsCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to perform SQLite database operations on Groups/Organizations table in Study Spaces
 */
public final class GroupsTable implements BaseColumns, DatabaseConstants {

    // Group/Organization table creation statement
    public final static String DATABASE_CREATE_GROUPS =
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid INTEGER, group_id INTEGER, name TEXT, "
                    + "description TEXT, organization_id INTEGER, email TEXT, members_count INTEGER, created_at TEXT, "
                    + "updated_at TEXT, surveys_count INTEGER, approved_at TEXT, approved_by INTEGER, link_to_avatar TEXT, "
                    + "group_members_count INTEGER, group_leaders_count INTEGER, requests_count INTEGER, is_mine INTEGER, "
                    + "is_approved INTEGER, is_im_leader INTEGER, present_users INTEGER, owner_id INTEGER, subdomain TEXT, "
                    + "groups_count INTEGER, phone TEXT, website TEXT, is_bookcreator INTEGER, is_deleted INTEGER, "
                    + "adress1 TEXT, adress2 TEXT, city TEXT, state TEXT, zipcode TEXT, country TEXT, can_join INTEGER, "
                    + "is_organization INTEGER);";

    // Column names of GroupsTable
    private static final String KEY_OID = "oid";

    /**
     * name is the only column matched by the search methods.
     */
    private static final String KEY_NAME = "name";

    private static final String KEY_MEMBERS_COUNT = "members_count";

    private static final String KEY_SURVEYS_COUNT = "surveys_count";

    private static final String KEY_GROUP_MEMBERS_COUNT = "group_members_count";

    private static final String KEY_EMAIL = "email";

    private static final String KEY_GROUP_LEADERS_COUNT = "group_leaders_count";

    private static final String KEY_REQUESTS_COUNT = "requests_count";

    private static final String KEY_ORGANIZATION_ID = "organization_id";

    private static final String KEY_SUBDOMAIN = "subdomain";

    private static final String KEY_APPROVED_AT = "approved_at";

    private static final String KEY_APPROVED_BY = "approved_by";

    private static final String KEY_IS_BOOKCREATOR = "is_bookcreator";

    private static final String KEY_PRESENT_USERS = "present_users";

    private static final String KEY_WEBSITE = "website";

    private static final String KEY_GROUPS_COUNT = "groups_count";

    private static final String KEY_PHONE = "phone";

    private static final String KEY_IS_MINE = "is_mine";

    private static final String KEY_IS_IM_LEADER = "is_im_leader";

    private static final String KEY_ADRESS1 = "adress1";

    private static final String KEY_ADRESS2 = "adress2";

    private static final String KEY_ZIPCODE = "zipcode";

    private static final String KEY_COUNTRY = "country";

    private static final String KEY_CAN_JOIN = "can_join";

    private static final String KEY_IS_ORGANIZATION = "is_organization";

    private static final String KEY_CITY = "city";

    private static final String KEY_STATE = "state";

    private static final String KEY_IS_APPROVED = "is_approved";

    /**
     * Updates the groups owned by this user
     *
     * @param database  instance of database
     * @param groupsCol collection of groups
     * @return true if updated otherwise false
     */
    public static boolean updateGroups(SQLiteDatabase database, GroupsCollection groupsCol) {
        // Only inserts count. A call that merely updates existing rows returns false even though
        // the data changed.
        int rowsInserted = 0;
        String userId = PreferenceHelper.getUserId();
        // One list, since each updateGroupsList pass sweeps the rows the pass before it wrote.
        List<Group> groups = new ArrayList<Group>(groupsCol.getGroups());
        groups.addAll(groupsCol.getUnApprovedGroups());

        if (updateGroupsList(database, groups, userId)) {
            rowsInserted++;
        }
        return rowsInserted > 0;
    }//updateGroups ends

    /**
     * Updates the list of groups in DB
     *
     * @param database    instance of database
     * @param mGroupsList list of groups
     * @param userId      user identifier
     * @return true if updated
     */
    private static boolean updateGroupsList(SQLiteDatabase database, List<Group> mGroupsList, String userId) {
        int rowsInserted = 0;
        // Mark-and-sweep: every approved-or-not group row of the current preference user is
        // flagged is_deleted = 1 before the loop, each incoming group resets its row to 0, and
        // removeDeleted then drops whatever stayed flagged. The mark must come before the loop and
        // the sweep after it. An empty list therefore removes all of that user's group rows.
        // Marking and sweeping use PreferenceHelper.getUserId(), and run only for the user's own
        // list: a null userId (an organization's groups) sweeps none of the user's other groups.
        if (userId != null) {
            markAsDeleted(database, true);
        }
        for (Group group : mGroupsList) {
            ContentValues values = new ContentValues();
            values.put("group_id", group.getId());
            values.put(KEY_NAME, group.getName());
            values.put(KEY_MEMBERS_COUNT, group.getMembersCount());
            values.put("link_to_avatar", group.getPicture());
            values.put(KEY_GROUP_MEMBERS_COUNT, group.getGroupMembersCount());
            values.put(KEY_REQUESTS_COUNT, group.getRequestsCount());
            values.put(KEY_ORGANIZATION_ID, group.getOrganizationId());
            values.put("is_deleted", 0); //not deleted

            // owner_id is written only when a user is known. Without one, existing rows keep their
            // owner and new rows get NULL.
            if (userId != null) {
                values.put("owner_id", userId);
            }

            // A non-empty created_at marks a full record. Without it, only the summary columns
            // above are written, so an update keeps the stored detail columns and an insert leaves
            // them NULL.
            if (!TextUtils.isEmpty(group.getCreatedAt())) {
                values.put("description", group.getDescription());
                values.put(KEY_EMAIL, group.getEmail());
                values.put("created_at", group.getCreatedAt());
                values.put("updated_at", group.getUpdatedAt());
                values.put(KEY_SURVEYS_COUNT, group.getSurveysCount());
                values.put(KEY_APPROVED_AT, group.getApprovedAt());
                values.put(KEY_APPROVED_BY, group.getApprovedBy());
                values.put(KEY_GROUP_LEADERS_COUNT, group.getGroupLeadersCount());
                values.put(KEY_IS_MINE, group.getIsMine());
                values.put(KEY_IS_APPROVED, group.getIsApproved());
                values.put(KEY_IS_ORGANIZATION, group.isOrganization());
                values.put(KEY_IS_IM_LEADER, group.isIamLeader());
            }
            // With a userId, a row is matched on group_id and owner_id, so one remote group may
            // exist once per owner. With null, it is matched on group_id alone and the update
            // touches every owner's copy.
            if (isGroupPresent(database, group.getId(), userId)) {
                if (userId != null) {
                    database.update("groups", values, "group_id = ? AND owner_id = ?", new String[]{String.valueOf(group.getId()),
                            userId});
                } else {
                    database.update("groups", values, "group_id = ?", new String[]{String.valueOf(group.getId())});
                }
            } else {
                // present_users is seeded only on insert, from the same member count, so a new row
                // starts with zero new members. Later updates leave it alone, so the gap grows as
                // the server count grows. For example, inserted at 10, later updated to 13, gives
                // 3 new until syncPresentUsers stores 13.
                values.put(KEY_PRESENT_USERS, group.getGroupMembersCount());
                if (database.insert("groups", null, values) > 0) {
                    rowsInserted++;
                }
            }
        }
        if (userId != null) {
            removeDeleted(database, true);
        }
        // True only when at least one new row was inserted. Updates and sweeps do not count.
        return rowsInserted > 0;
    }

    /**
     * Updates the details of Group i.e members details
     *
     * @param database       instance of database
     * @param groupDetailsCol collection of group details
     * @return true if updated otherwise false
     */
    public static boolean updateGroupDetails(SQLiteDatabase database, GroupDetailsCollection groupDetailsCol) {
        int rowsInserted = 0;

        // Admins, members and unapproved members are merged into one list in that order and stored
        // together under the group's id.
        List<GroupUser> groupUsersList = new ArrayList<GroupUser>();
        groupUsersList.addAll(groupDetailsCol.getAdmins());
        groupUsersList.addAll(groupDetailsCol.getMembers());
        groupUsersList.addAll(groupDetailsCol.getUnapprovedMembers());

        // Users are written before the group info. Both steps always run, and the result is true
        // if either inserted anything.
        if (UsersTable.updateGroupUsersDetails(database, groupUsersList, groupDetailsCol.getInfo().getId())) {
            rowsInserted++;
        }

        if (updateGroupInfo(database, groupDetailsCol.getInfo())) {
            rowsInserted++;
        }
        return rowsInserted > 0;
    }

    /**
     * Updates the group info in Groups Table in database
     *
     * @param database instance of database
     * @param mGroup   group object
     * @return true if updated otherwise false
     */
    private static boolean updateGroupInfo(SQLiteDatabase database, Group mGroup) {
        int rowsInserted = 0;
        ContentValues values = new ContentValues();
        values.put("group_id", mGroup.getId());
        values.put(KEY_NAME, mGroup.getName());
        values.put("description", mGroup.getDescription());
        values.put(KEY_ORGANIZATION_ID, mGroup.getOrganizationId());
        values.put(KEY_EMAIL, mGroup.getEmail());
        values.put(KEY_MEMBERS_COUNT, mGroup.getMembersCount());
        values.put("created_at", mGroup.getCreatedAt());
        values.put("updated_at", mGroup.getUpdatedAt());
        values.put(KEY_SURVEYS_COUNT, mGroup.getSurveysCount());
        values.put(KEY_APPROVED_AT, mGroup.getApprovedAt());
        values.put(KEY_APPROVED_BY, mGroup.getApprovedBy());
        values.put(KEY_ZIPCODE, mGroup.getZipcode());
        values.put(KEY_COUNTRY, mGroup.getCountry());
        values.put("link_to_avatar", mGroup.getPicture());
        values.put(KEY_CAN_JOIN, mGroup.isCanJoin());
        values.put(KEY_REQUESTS_COUNT, mGroup.getRequestsCount());
        values.put(KEY_GROUP_MEMBERS_COUNT, mGroup.getGroupMembersCount());
        values.put(KEY_GROUP_LEADERS_COUNT, mGroup.getGroupLeadersCount());
        // A zero is_approved is not written, so the stored approval state survives. getGroups
        // treats 1 as approved and 2 as unapproved.
        if(mGroup.getIsApproved()!=0) {
            values.put(KEY_IS_APPROVED, mGroup.getIsApproved());
        }
        values.put(KEY_IS_ORGANIZATION, mGroup.isOrganization());
        values.put(KEY_IS_IM_LEADER, mGroup.isIamLeader());

        if (isGroupPresent(database, mGroup.getId(), null)) {
            database.update("groups", values, "group_id = ? ", new String[]{String.valueOf(mGroup.getId())});
        } else {
            // present_users is set only when the row is new, so the new-member gap of an existing
            // group is kept.
            values.put(KEY_PRESENT_USERS, mGroup.getGroupMembersCount());
            if (database.insert("groups", null, values) > 0) {
                rowsInserted++;
            }
        }
        return rowsInserted > 0;
    }//updateGroupInfo ends

    /**
     * Checks if the group is already present in DB
     *
     * @param database instance of database
     * @param groupId  group identifier
     * @param userId   user identifier
     * @return true if present otherwise false
     */
    private static boolean isGroupPresent(SQLiteDatabase database, int groupId, String userId) {
        boolean isGroupPresent = false;
        Cursor cursorIsGroupPresent = null;
        if (userId != null) {
            cursorIsGroupPresent = database.query("groups", null, "group_id = ? AND owner_id = ?", new String[]{String.valueOf(groupId),
                    PreferenceHelper.getUserId()}, null, null, null);
        } else {
            cursorIsGroupPresent = database.query("groups", null, "group_id = ?", new String[]{String.valueOf(groupId)}, null, null, null);
        }

        // True when at least one row matches.
        isGroupPresent = cursorIsGroupPresent.moveToFirst();
        cursorIsGroupPresent.close();
        return isGroupPresent;
    }//isGroupPresent ends

    /**
     * Returns group details related to group
     *
     * @param database instance of database
     * @param groupId  group identifier
     * @return Collection of group details
     */
    static GroupDetailsCollection getGroupDetailsById(SQLiteDatabase database, int groupId) {
        GroupDetailsCollection mGroupDetailsCollection = new GroupDetailsCollection();
        Cursor groupCursor = database.query("groups", null, "group_id = ?", new String[]{String.valueOf(groupId)}, null, null, null);

        // When no row has this group_id, the returned collection has no info and no users.
        if (groupCursor.moveToFirst()) {
            // The first matching row is used if several owners hold the same group_id.
            mGroupDetailsCollection.setInfo(convertCursorToGroup(groupCursor, false));
            groupCursor.close();
            mGroupDetailsCollection = UsersTable.setUsers(database, mGroupDetailsCollection);
        }
        return mGroupDetailsCollection;
    }//getGroupDetailsById ends

    /**
     * Returns the groups details specific to owner
     *
     * @param database instance of database
     * @return collection of groups
     */
    static GroupsCollection getGroups(SQLiteDatabase database) {
        // Two passes over the current user's non-organization rows. is_approved = 1 fills the
        // groups list and 2 fills the unapproved list. Rows with any other value, including NULL,
        // appear in neither.
        Cursor cursorGroups = database.query("groups", null, KEY_IS_ORGANIZATION + " = ? AND " + KEY_IS_APPROVED + " = ? AND owner_id" +
                " = ?", new String[]{String.valueOf(0), String.valueOf(1), PreferenceHelper.getUserId()}, null, null, null);

        GroupsCollection groupsCollection = new GroupsCollection();
        groupsCollection.setGroups(convertCursorToCollection(cursorGroups, false));
        cursorGroups.close();

        cursorGroups = database.query("groups", null, KEY_IS_ORGANIZATION + " = ? AND " + KEY_IS_APPROVED + " = ? AND owner_id" +
                " = ?", new String[]{String.valueOf(0), String.valueOf(2), PreferenceHelper.getUserId()}, null, null, null);
        groupsCollection.setUnApprovedGroups(convertCursorToCollection(cursorGroups, false));
        cursorGroups.close();
        return groupsCollection;
    }//getGroups ends

    /**
     * Returns the groups which are belong to organization
     * @param database instance of db
     * @param organizationId organization identifier
     * @return list of groups
     */
    private static List<Group> getGroupsByOrganization(SQLiteDatabase database, int organizationId) {
        // Not limited to the current owner. Every stored group whose organization_id matches is
        // returned.
        Cursor cursorGroups = database.query("groups", null, KEY_ORGANIZATION_ID + " = ?", new String[]{String.valueOf(organizationId)}, null, null, null);
        List<Group> groupsList = convertCursorToCollection(cursorGroups, false);
        cursorGroups.close();
        return groupsList;
    }

    /**
     * Deletes the group details from Group table whose groupId is Passed
     *
     * @param database instance of database
     * @param mGroupId group identifier
     * @return always true
     */
    public static boolean deleteGroupById(SQLiteDatabase database, int mGroupId) {
        // Removes every owner's row with this group_id. Member and survey rows are removed only
        // when a group row actually existed. The result is true regardless.
        int rowsDeleted = database.delete("groups", "group_id = ?", new String[]{String.valueOf(mGroupId)});
        if (rowsDeleted > 0) {
            UsersTable.removeUsersByGroupId(database, mGroupId);
            SurveysTable.removeSurveysByGroupId(database, mGroupId);
        }
        return true;
    }

    /**
     * Calculates the number of new members in overall groups
     *
     * @param database instance of database
     * @return number of new users
     */
    public static int getNewUsersCount(SQLiteDatabase database) {
        int newUsersCount = 0;
        // Sums (group_members_count - present_users) over every row of the table, across all
        // owners and both kinds. Rows where either column is NULL, such as organization rows,
        // yield NULL and are skipped by SUM. For example, groups at 13/10 and 5/5 give 3.
        String sumCountQuery = "SELECT SUM("+KEY_GROUP_MEMBERS_COUNT+" - "+KEY_PRESENT_USERS.trim()+") as user_new"+" from groups";
        Cursor rowsCount = database.rawQuery(sumCountQuery, null);
        if (rowsCount.moveToFirst()) {
            newUsersCount = rowsCount.getInt(rowsCount.getColumnIndex("user_new"));
        }
        rowsCount.close();
        return newUsersCount;
    }

    /**
     * Updates the present members count in group
     *
     * @param database     instance of database
     * @param mGroupId     group identifier
     * @param usersPresent number of present users
     * @return true if updated otherwise false
     */
    public static boolean syncPresentUsers(SQLiteDatabase database, int mGroupId, int usersPresent) {
        ContentValues values = new ContentValues();
        values.put(KEY_PRESENT_USERS, usersPresent);
        // True when at least one row with this group_id exists. Every owner's copy is updated.
        return database.update("groups", values, "group_id = ? ", new String[]{String.valueOf(mGroupId)}) > 0;
    }

    /**
     * Returns the collection of groups having group name as searched string
     *
     * @param database   instance of database
     * @param searchText searched string
     * @return collection of groups
     */
    public static GroupsCollection searchForGroups(SQLiteDatabase database, String searchText) {
        GroupsCollection groupCollection = new GroupsCollection();
        // Not limited to the current owner. The text is bound as a parameter, so quotes in it need
        // no escaping, but % and _ inside it still act as LIKE wildcards. An empty string matches
        // every group. A null string becomes the pattern "%null%" through string concatenation.
        Cursor searchedCursor = database.rawQuery("SELECT * FROM groups WHERE " + KEY_IS_ORGANIZATION + " = 0 AND " + KEY_NAME + " like ?",
                new String[]{"%" + searchText + "%"});

        if (searchedCursor.moveToFirst()) {
            // With no match, the collection created above is returned without its groups list
            // being set.
            groupCollection = new GroupsCollection();
            groupCollection.setGroups(convertCursorToCollection(searchedCursor, false));
        }
        searchedCursor.close();
        return groupCollection;
    }

    /**
     * Updates the organization details
     *
     * @param database instance of database
     * @param mOrganizationCollection collection of organizations
     * @return true if updated
     */
    public static boolean updateOrganizations(SQLiteDatabase database, OrganizationsCollection mOrganizationCollection) {
        int rowsInserted = 0;
        String userId = PreferenceHelper.getUserId();

        // Same mark-and-sweep as updateGroupsList, but over the current user's organization rows
        // (is_organization = 1). Organizations are keyed by oid, not group_id.
        markAsDeleted(database, false);
        for (Group organization : mOrganizationCollection.getOrganizationsList()) {
            ContentValues values = new ContentValues();

            values.put(KEY_OID, organization.getId());
            values.put(KEY_NAME, organization.getName());
            values.put("description", organization.getDescription());
            values.put(KEY_SUBDOMAIN, organization.getSubdomain());
            values.put(KEY_EMAIL, organization.getEmail());
            values.put(KEY_GROUPS_COUNT, organization.getGroupsCount());
            values.put("created_at", organization.getCreatedAt());
            values.put("updated_at", organization.getUpdatedAt());
            values.put(KEY_PHONE, organization.getPhone());
            values.put(KEY_WEBSITE, organization.getWebsite());
            values.put(KEY_APPROVED_AT, organization.getApprovedAt());
            values.put(KEY_APPROVED_BY, organization.getApprovedBy());
            values.put(KEY_IS_BOOKCREATOR, organization.isBookCreator());
            values.put("link_to_avatar", organization.getPicture());
            values.put(KEY_MEMBERS_COUNT, organization.getMembersCount());
            values.put(KEY_IS_MINE, organization.getIsMine());
            values.put(KEY_IS_ORGANIZATION, organization.isOrganization());
            values.put("owner_id", userId);
            values.put("is_deleted", 0);

            // The existence check and the update both filter on owner_id, so another user's copy
            // of the same organization is not touched.
            if (isOrganizationPresent(database, organization.getId(), userId)) {
                database.update("groups", values, KEY_OID + " = ? AND owner_id = ?", new String[]{String.valueOf(organization.getId()), userId});
            } else if (database.insert("groups", null, values) > 0) {
                rowsInserted++;
            }
        }
        removeDeleted(database, false);
        return rowsInserted > 0;
    }

    /**
     * Updates the organization details
     *
     * @param database                instance of database
     * @param organizationDetailsCol collection of ORGANIZATION details
     * @return true if organization details updated otherwise false
     */
    public static boolean updateOrganizationDetails(SQLiteDatabase database, OrganizationDetailsCollection organizationDetailsCol) {
        int rowsInserted = 0;

        // Passing null as userId matches groups inside the organization by group_id only, and
        // writes no owner_id for them.
        if (updateGroupsList(database, organizationDetailsCol.getGroupsInsideOrganization(), null)) {
            rowsInserted++;
        }

        // All three steps run regardless of the earlier results. The return value is true if any
        // of them inserted rows, or the organization's own row was updated.
        if (UsersTable.updateOrganizationUsersDetails(database, organizationDetailsCol.getUsersInsideOrganization())) {
            rowsInserted++;
        }

        if (updateOrganizationInfo(database, organizationDetailsCol.getOrganizationInfo())) {
            rowsInserted++;
        }

        return rowsInserted > 0;
    }

    /**
     * Updates the organzation details
     *
     * @param database               instance of database
     * @param mOrganization organization info
     * @return true if details updated otherwise false
     */
    private static boolean updateOrganizationInfo(SQLiteDatabase database, Group mOrganization) {
        int rowsInserted = 0;
        ContentValues values = new ContentValues();
        values.put(KEY_OID, mOrganization.getId());
        values.put(KEY_NAME, mOrganization.getName());
        values.put("description", mOrganization.getDescription());
        values.put(KEY_SUBDOMAIN, mOrganization.getSubdomain());
        values.put(KEY_EMAIL, mOrganization.getEmail());
        values.put(KEY_GROUPS_COUNT, mOrganization.getGroupsCount());
        values.put("created_at", mOrganization.getCreatedAt());
        values.put("updated_at", mOrganization.getUpdatedAt());
        values.put(KEY_PHONE, mOrganization.getPhone());
        values.put(KEY_WEBSITE, mOrganization.getWebsite());
        values.put(KEY_APPROVED_AT, mOrganization.getApprovedAt());
        values.put(KEY_APPROVED_BY, mOrganization.getApprovedBy());
        values.put(KEY_IS_BOOKCREATOR, mOrganization.isBookCreator());
        values.put(KEY_ADRESS1, mOrganization.getAddress1());
        values.put(KEY_ADRESS2, mOrganization.getAddress2());
        values.put(KEY_CITY, mOrganization.getCity());
        values.put(KEY_STATE, mOrganization.getState());
        values.put(KEY_ZIPCODE, mOrganization.getZipcode());
        values.put(KEY_COUNTRY, mOrganization.getCountry());
        values.put("link_to_avatar", mOrganization.getPicture());
        values.put(KEY_IS_IM_LEADER, mOrganization.isIamLeader());

        if (isOrganizationPresent(database, mOrganization.getId(), null)) {
            // Matched on oid alone, so every owner's row for this organization receives the
            // details. An updated row counts too, so the caller reads the stored details back.
            rowsInserted += database.update("groups", values, KEY_OID + " = ? ", new String[]{String.valueOf(mOrganization.getId())});
        } else if (database.insert("groups", null, values) > 0) {
            rowsInserted++;
        }
        return rowsInserted > 0;
    }

    /**
     * Checks whether the organization is present or not
     *
     * @param database  instance of database
     * @param mOrgId    organization identifier
     * @param userId    user identifier
     * @return true if organization present otherwise false
     */
    private static boolean isOrganizationPresent(SQLiteDatabase database, int mOrgId, String userId) {
        boolean isOrganizationPresent = false;
        Cursor cursorIsOrganizationPresent = null;
        if (userId != null) {
            cursorIsOrganizationPresent = database.query("groups", null, KEY_OID + " = ? AND owner_id = ?", new String[]{String.valueOf(mOrgId),
                    userId}, null, null, null);
        } else {
            cursorIsOrganizationPresent = database.query("groups", null, KEY_OID + " = ?", new String[]{String.valueOf(mOrgId)}, null, null, null);
        }

        isOrganizationPresent = cursorIsOrganizationPresent.moveToFirst();
        cursorIsOrganizationPresent.close();
        return isOrganizationPresent;
    }

    /**
     * Updates the database entries as deleted
     *
     * @param database    instance of database
     * @param isGroup     true if Group data need to update otherwise false
     */
    private static void markAsDeleted(SQLiteDatabase database, boolean isGroup) {
        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        // isGroup true selects is_organization = 0 rows, false selects 1. Only rows owned by the
        // current preference user are flagged.
        database.update("groups", values,
                KEY_IS_ORGANIZATION + " = ? AND owner_id = ?", new String[]{String.valueOf(isGroup ? 0 : 1), PreferenceHelper.getUserId()});
    }//markAsDeleted ends

    /**
     * Removes the entries marked as deleted
     *
     * @param database    instance of database
     * @param isGroup     true if need to delete group data
     */
    private static void removeDeleted(SQLiteDatabase database, boolean isGroup) {
        // Must use the same owner and kind filter as markAsDeleted, or rows flagged by one kind's
        // pass could be removed by the other's.
        database.delete("groups", "is_deleted = ? AND owner_id = ? AND " + KEY_IS_ORGANIZATION + " = ?", new String[]{String.valueOf(1),
                PreferenceHelper.getUserId(), String.valueOf(isGroup ? 0 : 1)});
    }//removeDeleted ends

    /**
     * Returns collection of all organzations for a user
     *
     * @param database instance of database
     * @return Collection of organizations
     */
    static OrganizationsCollection getOrganizations(SQLiteDatabase database) {
        // Only organization rows owned by the current preference user are returned.
        Cursor cursorOrganizations = database.query("groups", null, KEY_IS_ORGANIZATION + " = ? AND owner_id = ?",
                new String[]{String.valueOf(1), PreferenceHelper.getUserId()}, null, null, null);
        OrganizationsCollection organizationsCol = new OrganizationsCollection();
        organizationsCol.setOrganizationsList(convertCursorToCollection(cursorOrganizations, true));
        cursorOrganizations.close();
        return organizationsCol;
    }

    /**
     * Returns organization specific details collection
     *
     * @param database instance of database
     * @param oId      organization identifier
     * @return Collection of orgnaization details
     */
    static OrganizationDetailsCollection getOrganizationDetailsById(SQLiteDatabase database, int oId) {
        OrganizationDetailsCollection mOrganizationDetailsCollection = new OrganizationDetailsCollection();

        Cursor organizationCursor = database.query("groups", null, KEY_OID + " = ?", new String[]{String.valueOf(oId)}, null, null, null);
        // When no row has this oid, the returned collection has no info, users or groups.
        if (organizationCursor.moveToFirst()) {
            mOrganizationDetailsCollection.setOrganizationInfo(convertCursorToGroup(organizationCursor, true));
            organizationCursor.close();

            mOrganizationDetailsCollection.setUsersInsideOrganization(UsersTable.getUsersForOrganization(database,oId));

            mOrganizationDetailsCollection.setGroupsInsideOrganization(getGroupsByOrganization(database, oId));
        }
        return mOrganizationDetailsCollection;
    }

    /**
     * Returns the organizations having conditional searched string
     *
     * @param database   instance of database
     * @param searchText search string
     * @return Collection of organizations
     */
    public static OrganizationsCollection searchForOrganizations(SQLiteDatabase database, String searchText) {
        OrganizationsCollection organizationsCollection = new OrganizationsCollection();
        // Same rules as searchForGroups, restricted to is_organization = 1 rows.
        Cursor searchedCursor = database.rawQuery("SELECT * FROM groups WHERE " + KEY_IS_ORGANIZATION + " = 1 AND " + KEY_NAME + " like ?",
                new String[]{"%" + searchText + "%"});

        if (searchedCursor.moveToFirst()) {
            // With no match, the empty collection is returned without its organizations list being
            // set.
            organizationsCollection = new OrganizationsCollection();
            organizationsCollection.setOrganizationsList(convertCursorToCollection(searchedCursor, true));
        }
        searchedCursor.close();
        return organizationsCollection;
    }

    /**
     * Converts the cursor to List of Organizations/Groups
     *
     * @param mCursor         cursor
     * @param isOrganization true if organization details need to convert
     * @return List of organizations
     */
    private static List<Group> convertCursorToCollection(Cursor mCursor, boolean isOrganization) {
        List<Group> mGroupsList = new ArrayList<Group>();
        // A null cursor yields an empty list. Each row is read by absolute position, so the
        // cursor's starting position does not matter.
        if (mCursor != null) {
            for (int index = 0; index < mCursor.getCount(); index++) {
                mCursor.moveToPosition(index);
                mGroupsList.add(convertCursorToGroup(mCursor, isOrganization));
            }
        }
        return mGroupsList;
    }

    /**
     * Returns the group or organization details from the cursor
     *
     * @param cursor           cursor object
     * @param isOrganization boolean value to check whether its organization details or not
     * @return Group
     */
    private static Group convertCursorToGroup(Cursor cursor, boolean isOrganization) {
        Group group = new Group();
        // Groups and organizations share the Group type. The id comes from oid for organizations
        // and from group_id for groups, so the flag must match the kind of row the cursor holds.
        group.setId(cursor.getInt(cursor.getColumnIndex(isOrganization ? KEY_OID : "group_id")));
        group.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
        group.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        group.setOrganizationId(cursor.getInt(cursor.getColumnIndex(KEY_ORGANIZATION_ID)));
        group.setEmail(cursor.getString(cursor.getColumnIndex(KEY_EMAIL)));
        group.setMembersCount(cursor.getInt(cursor.getColumnIndex(KEY_MEMBERS_COUNT)));
        group.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
        group.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
        group.setSurveysCount(cursor.getInt(cursor.getColumnIndex(KEY_SURVEYS_COUNT)));
        group.setApprovedAt(cursor.getString(cursor.getColumnIndex(KEY_APPROVED_AT)));
        group.setApprovedBy(cursor.getInt(cursor.getColumnIndex(KEY_APPROVED_BY)));
        group.setPicture(cursor.getString(cursor.getColumnIndex("link_to_avatar")));
        group.setGroupMembersCount(cursor.getInt(cursor.getColumnIndex(KEY_GROUP_MEMBERS_COUNT)));
        group.setGroupLeadersCount(cursor.getInt(cursor.getColumnIndex(KEY_GROUP_LEADERS_COUNT)));
        group.setRequestsCount(cursor.getInt(cursor.getColumnIndex(KEY_REQUESTS_COUNT)));
        group.setIsMine(cursor.getString(cursor.getColumnIndex(KEY_IS_MINE)));
        group.setIsApproved(cursor.getInt(cursor.getColumnIndex(KEY_IS_APPROVED)));
        // Booleans are stored through ContentValues as 1 or 0 and are read back by comparing with
        // 1, so a NULL column reads as false.
        group.setIamLeader((cursor.getInt(cursor.getColumnIndex(KEY_IS_IM_LEADER)) == 1));
        group.setGroupPresentMembersCount(cursor.getInt(cursor.getColumnIndex(KEY_PRESENT_USERS)));
        group.setSubdomain(cursor.getString(cursor.getColumnIndex(KEY_SUBDOMAIN)));
        group.setGroupsCount(cursor.getInt(cursor.getColumnIndex(KEY_GROUPS_COUNT)));
        group.setPhone(cursor.getString(cursor.getColumnIndex(KEY_PHONE)));
        group.setWebsite(cursor.getString(cursor.getColumnIndex(KEY_WEBSITE)));
        group.setBookCreator(cursor.getInt(cursor.getColumnIndex(KEY_IS_BOOKCREATOR)) == 1);

        String address1=cursor.getString(cursor.getColumnIndex(KEY_ADRESS1));
        String address2=cursor.getString(cursor.getColumnIndex(KEY_ADRESS2));

        // Missing addresses become empty strings, so callers never receive null for either address
        // field.
        group.setAddress1((address1==null ? "":address1));
        group.setAddress2((address2==null ? "":address2));

        group.setCity(cursor.getString(cursor.getColumnIndex(KEY_CITY)));
        group.setState(cursor.getString(cursor.getColumnIndex(KEY_STATE)));
        // zipcode is a TEXT column but is read back as an int.
        group.setZipcode(cursor.getInt(cursor.getColumnIndex(KEY_ZIPCODE)));
        group.setCountry(cursor.getString(cursor.getColumnIndex(KEY_COUNTRY)));
        group.setCanJoin(cursor.getInt(cursor.getColumnIndex(KEY_CAN_JOIN)) == 1);
        group.setOrganization((cursor.getInt(cursor.getColumnIndex(KEY_IS_ORGANIZATION)) == 1));
        return group;
    }

}//GroupsTable ends
