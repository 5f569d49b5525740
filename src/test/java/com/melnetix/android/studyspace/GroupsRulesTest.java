/*
 * Tests of the data rules beneath the group screens, partly through the JSON parsers and
 * DatabaseHelper directly and partly through the screens. fromDb turns the helper's callback calls
 * into a blocking return, and the builders group, member and details assemble server-shaped JSON
 * so each parser gets an exact case. Which groups are listed and whether the user leads depend on
 * PreferenceHelper's current user id, so the tests set it before parsing or reading. The screen
 * tests reuse GroupsTest's helpers to check what a member, an outsider, an organization member and
 * an offline user can do.
 */
package com.melnetix.android.studyspace;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.objects.Group;
import com.melnetix.android.studyspace.objects.GroupDetailsCollection;
import com.melnetix.android.studyspace.objects.GroupUser;
import com.melnetix.android.studyspace.objects.GroupsCollection;
import com.melnetix.android.studyspace.objects.OrganizationDetailsCollection;
import com.melnetix.android.studyspace.objects.UserInfo;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.MessagesActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.screens.fragments.UserGroupsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static com.melnetix.android.studyspace.GroupsTest.card;
import static com.melnetix.android.studyspace.GroupsTest.listed;
import static com.melnetix.android.studyspace.GroupsTest.menuShows;
import static com.melnetix.android.studyspace.GroupsTest.openFromMyGroups;
import static com.melnetix.android.studyspace.GroupsTest.openMyGroups;
import static com.melnetix.android.studyspace.GroupsTest.page;
import static com.melnetix.android.studyspace.GroupsTest.shown;
import static com.melnetix.android.studyspace.GroupsTest.switchUser;
import static com.melnetix.android.studyspace.GroupsTest.tapRow;
import static com.melnetix.android.studyspace.GroupsTest.waitForDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the group jobs rest on: approved and pending groups, the leader's own actions, and what the
 * groups and users tables keep.
 */
public class GroupsRulesTest extends AppTestCase {

    /** Runs one of the database helper's asynchronous calls and returns what it hands back. */
    static <T> T fromDb(Consumer<DataBaseInteractionInterface<T>> call) {
        // A list serves as the holder the callback fills, since a local cannot be reassigned
        // inside a lambda; result::add serves as the DataBaseInteractionInterface callback.
        final List<T> result = new ArrayList<>();
        call.accept(result::add);
        // Polls until the callback has run at least once; only the first value is returned, so a
        // call that answers twice gives its first answer.
        waitUntil(() -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * Group ids in list order, compared by their toString, e.g. "[2]" for a list holding only
     * group 2.
     */
    static List<Integer> ids(List<Group> groups) {
        List<Integer> ids = new ArrayList<>();
        for (Group group : groups) {
            ids.add(group.getId());
        }
        return ids;
    }

    /**
     * Appends "*" to the user name when isNewMember is true, so one string checks both names and
     * new marks, e.g. "[X*, Y]".
     */
    static List<String> names(List<GroupUser> users) {
        List<String> names = new ArrayList<>();
        for (GroupUser user : users) {
            names.add(user.getUserName() + (user.isNewMember() ? "*" : ""));
        }
        return names;
    }

    /**
     * Builds one wrapped group object, e.g. group("group", 2, "yes") gives
     * {"group":{"id":2,"name":"G2",...,"is_approved":"yes"}}; the wrapper key differs between the
     * approved and the unapproved arrays.
     */
    static String group(String wrapper, int id, String approved) {
        return "{\"" + wrapper + "\":{\"id\":" + id + ",\"name\":\"G" + id + "\",\"created_at\":\"2024-01-06T10:00:00.000Z\","
                + "\"is_approved\":\"" + approved + "\"}}";
    }

    /**
     * Every member built here belongs to group 1 and gets an e-mail made from its lower-cased
     * name; leader goes in as a JSON boolean, not a string.
     */
    static String member(String wrapper, int id, int userId, String name, boolean leader) {
        return "{\"" + wrapper + "\":{\"id\":" + id + ",\"group_id\":1,\"user_id\":" + userId + ",\"leader\":" + leader
                + ",\"user_name\":\"" + name + "\",\"email\":\"" + name.toLowerCase() + "@example.com\"}}";
    }

    /**
     * Wraps members and pending members into a reply for group 1; either argument may be empty,
     * which gives an empty array.
     */
    static GroupDetailsCollection details(String members, String pending) throws Exception {
        return new GroupDetailsCollection().parseJsonObject(new JSONObject("{\"group\":{\"id\":1,\"name\":\"Circle\","
                + "\"can_join\":false,\"group_members\":[" + members + "],\"unapproved_members\":[" + pending + "]}}"));
    }

    @Test
    public void pendingGroupsStayApartFromApprovedOnesAndGroupsGoneFromTheReplyAreSwept() throws Exception {
        // User 3 is the one whose groups are stored and read back until the id changes further
        // down.
        PreferenceHelper.setUserId("3");
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        GroupsCollection reply = new GroupsCollection().parseJson(new JSONObject("{\"groups\":[" + group("group", 2, "yes")
                + "],\"unapproved_groups\":[" + group("unapproved_group", 1, "no") + "]}"), "/groups.json");
        // Group 2 comes from the groups array and group 1 from unapproved_groups, and the parser
        // keeps them in separate lists.
        assertEquals("[2]", ids(reply.getGroups()).toString());
        assertEquals("[1]", ids(reply.getUnApprovedGroups()).toString());

        // The type witness fixes T, since an implicitly typed lambda gives the compiler nothing to
        // infer it from; the result only marks that the write finished.
        GroupsRulesTest.<Boolean>fromDb(cb -> db.updateGroups(reply, cb));
        // A method reference serves as the call, so the read goes through the same wait as the
        // write.
        GroupsCollection stored = fromDb(db::getGroups);
        assertEquals("[2]", ids(stored.getGroups()).toString());
        assertEquals("[1]", ids(stored.getUnApprovedGroups()).toString());
        // An organization's details name only its own groups: the user's other groups stay.
        OrganizationDetailsCollection org = new OrganizationDetailsCollection().parseJsonObject(
                new JSONObject("{\"organization\":{\"id\":5,\"groups\":[" + group("group", 4, "yes") + "]}}"));
        GroupsRulesTest.<Boolean>fromDb(cb -> db.updateOrganizationDetails(org, cb));
        stored = fromDb(db::getGroups);
        // Group 4 from the organization joins neither list, and groups 2 and 1 are still there.
        assertEquals("[2] [1]", ids(stored.getGroups()) + " " + ids(stored.getUnApprovedGroups()));

        // The next reply no longer has group 2; another user's list is not this one.
        GroupsCollection next = new GroupsCollection().parseJson(new JSONObject("{\"groups\":[],\"unapproved_groups\":["
                + group("unapproved_group", 1, "no") + "]}"), "/groups.json");
        // An update replaces the stored list: group 2, absent from this reply, is removed, while
        // pending group 1 stays.
        GroupsRulesTest.<Boolean>fromDb(cb -> db.updateGroups(next, cb));
        stored = fromDb(db::getGroups);
        assertTrue(stored.getGroups().isEmpty());
        assertEquals("[1]", ids(stored.getUnApprovedGroups()).toString());
        // Under user 2 nothing is read back, so stored groups belong to the user they were saved
        // for.
        PreferenceHelper.setUserId("2");
        stored = fromDb(db::getGroups);
        assertTrue(stored.getGroups().isEmpty() && stored.getUnApprovedGroups().isEmpty());
    }

    @Test
    public void onlyAListedLeaderLeadsAndStoredMembersAreNewUntilUnhighlighted() throws Exception {
        // User 1 is the only leader, user 2 an approved member, and user 3 pending, all in group
        // 1.
        String alice = member("group_member", 1, 1, "Alice", true), bob = member("group_member", 2, 2, "Bob", false);
        String carolPending = member("unapproved_member", 3, 3, "Carol", false);
        PreferenceHelper.setUserId("2");
        // Leadership follows the current user id: as user 2 the same reply gives isIamLeader
        // false.
        assertFalse(details(alice + "," + bob, "").getInfo().isIamLeader());
        PreferenceHelper.setUserId("1");
        GroupDetailsCollection reply = details(alice + "," + bob, carolPending);
        assertTrue(reply.getInfo().isIamLeader());
        // Admins are the members flagged leader, and the leader is also kept among the members.
        assertEquals("[Alice]", names(reply.getAdmins()).toString());
        assertEquals("[Alice, Bob]", names(reply.getMembers()).toString());
        assertTrue(reply.getUnapprovedMembers().get(0).isUnApproved());

        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        GroupsRulesTest.<Boolean>fromDb(cb -> db.updateGroupDetails(reply, cb));
        GroupDetailsCollection stored = fromDb(cb -> db.getGroupDetailsById(1, cb));
        // Everyone freshly stored counts as new, pending members included, and the stored copy
        // still knows user 1 leads.
        assertEquals("[Alice*]", names(stored.getAdmins()).toString());
        assertEquals("[Alice*, Bob*]", names(stored.getMembers()).toString());
        assertEquals("[Carol*]", names(stored.getUnapprovedMembers()).toString());
        assertTrue(stored.getInfo().isIamLeader());

        // Bob's profile, saved while he has only a group row, gets its own row.
        UserInfo profile = new UserInfo();
        profile.setUserId("2");
        profile.setFirstName("Bob");
        GroupsRulesTest.<Boolean>fromDb(cb -> db.updateUserInfo(profile, cb));

        // Once seen, nobody is new; then Carol is approved, Bob has left and Dave joined: only Dave is new.
        db.unhighlightNewMembers(1, 2);
        GroupDetailsCollection later = details(alice + "," + member("group_member", 3, 3, "Carol", false) + ","
                + member("group_member", 4, 4, "Dave", false), "");
        GroupsRulesTest.<Boolean>fromDb(cb -> db.updateGroupDetails(later, cb));
        stored = fromDb(cb -> db.getGroupDetailsById(1, cb));
        assertEquals("[Alice, Carol, Dave*]", names(stored.getMembers()).toString());
        assertTrue(stored.getUnapprovedMembers().isEmpty());
        // User 2 is no longer in the group, yet his separately saved profile still answers by id.
        assertEquals("Bob", GroupsRulesTest.<UserInfo>fromDb(cb -> db.getUserById(2, cb)).getFirstName());

        // Deleting group 3 keeps this group's members; deleting this group drops them.
        GroupsCollection third = new GroupsCollection().parseJson(new JSONObject("{\"groups\":[" + group("group", 3, "yes") + "]}"),
                "/groups.json");
        // Group 3 is stored first, so removing it deletes a real row.
        GroupsRulesTest.<Boolean>fromDb(cb -> db.updateGroups(third, cb));
        db.removeGroupById(3);
        // User 3 of group 1 is still found after group 3 is gone; once group 1 goes, its user 4 is
        // gone too.
        assertTrue(db.getGroupUserById(3, 1) != null);
        db.removeGroupById(1);
        assertNull(db.getGroupUserById(4, 1));
    }

    @Test
    public void aMemberOrOutsiderGetsNoLeaderActionsAndAnOutsiderCannotOpenMembersCards() throws Exception {
        MainActivity main = login("bob@example.com", "bob-pass2");
        final UserGroupDetailsActivity details = openFromMyGroups(main, openMyGroups(main, "Tuesday Study Circle"), 1, "Tuesday Study Circle");
        // Waits for the menu to settle on a member's set: Leave shown and Edit hidden.
        waitUntil(() -> menuShows(details, R.id.group_leave) && !menuShows(details, R.id.edit_group));
        assertFalse(menuShows(details, R.id.group_delete) || menuShows(details, R.id.invite) || menuShows(details, R.id.group_join));
        // Pending requests are hidden from anyone who does not lead.
        assertFalse(shown(details.findViewById(R.id.unapproved_users_ll)));
        ListView members = (ListView) details.findViewById(R.id.lv_group_details_members);
        // getView builds row 0 directly; members' e-mails stay hidden for a non-leader.
        assertFalse(shown(members.getAdapter().getView(0, null, members).findViewById(R.id.group_member_email)));
        tapRow(members, "Alice Reader");
        // The leader's card, seen by a member, offers a message but neither removal nor the
        // approve/decline row.
        assertTrue(shown(card().findViewById(R.id.btn_user_info_send_message)));
        assertFalse(shown(card().findViewById(R.id.btn_user_info_remove_from_group)) || shown(card().findViewById(R.id.user_info_two_buttons_ll)));
        // Dismissing the card lets the outsider check below rely on the last dialog no longer
        // showing.
        card().dismiss();

        // Group 2 from a link in a message, for someone outside it: a request is all there is.
        main = switchUser(main, "alice@example.com", "alice-pass1");
        // A view intent with a group link, handed to the messages screen as a new intent, opens
        // group 2's details.
        ActivityController<MessagesActivity> inbox = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(main, MessagesActivity.class)).setup();
        inbox.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/groups/2")));
        final UserGroupDetailsActivity outside = waitForDetails(next(inbox.get(), UserGroupDetailsActivity.class));
        // Someone outside the group is offered Join, and neither Leave nor Edit.
        waitUntil(() -> menuShows(outside, R.id.group_join));
        assertFalse(menuShows(outside, R.id.group_leave) || menuShows(outside, R.id.edit_group));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapRow((ListView) outside.findViewById(R.id.lv_group_details_members), "Bob Student");
        // Tapping a member as an outsider opens no card: the latest dialog is still the dismissed
        // one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before && !before.isShowing());
    }

    @Test
    public void anOrganizationMemberWhoIsNoAdminCanNeitherChangeItNorMessageItsAdmins() throws Exception {
        MainActivity main = login("bob@example.com", "bob-pass2");
        UserGroupsFragment myGroups = openMyGroups(main, "Tuesday Study Circle");
        // Tab 0 is the organizations page; the organization opens in the same details activity.
        UserGroupDetailsActivity org = openFromMyGroups(main, myGroups, 0, "Riverside Learning Center");
        assertFalse(menuShows(org, R.id.edit_group) || menuShows(org, R.id.invite) || menuShows(org, R.id.new_group)
                || menuShows(org, R.id.group_delete) || menuShows(org, R.id.group_join));
        tapRow((ListView) org.findViewById(R.id.lv_org_admins), "Alice Reader");
        // The admin's card lacks its buttons layout, so a non-admin cannot message the
        // organization's admins.
        assertFalse(shown(card().findViewById(R.id.second_user_dialog_buttons_layout)));
    }

    @Test
    public void offlineTheCachedGroupsStillShowAndChangesAskForAConnection() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        UserGroupDetailsActivity details = openFromMyGroups(main, openMyGroups(main, "Tuesday Study Circle"), 1, "Tuesday Study Circle");
        // The details are loaded online first, so the stored copy holds the member list; finish
        // closes this screen before going offline.
        waitUntil(() -> listed((ListView) details.findViewById(R.id.lv_group_details_members), "Bob Student"));
        details.finish();

        setOnline(false);
        UserGroupsFragment myGroups = openMyGroups(main, "Tuesday Study Circle");
        // Offline, the groups tab shows its cached list with no loading spinner.
        assertFalse(shown(page(myGroups, 1).getView().findViewById(R.id.loading_progressBar)));
        GroupsTest.pickMenu(main, R.id.new_group);
        // Creating a group is refused with the online-only message, and no screen is started.
        assertEquals(main.getString(R.string.error_available_online_only), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        UserGroupDetailsActivity cached = openFromMyGroups(main, myGroups, 1, "Tuesday Study Circle");
        // The cached details open offline with their members already listed.
        assertTrue(listed((ListView) cached.findViewById(R.id.lv_group_details_members), "Bob Student"));
        waitUntil(() -> menuShows(cached, R.id.group_leave));
        GroupsTest.pickMenu(cached, R.id.group_leave);
        // Leaving, like creating, needs a connection and shows the same message.
        assertEquals(main.getString(R.string.error_available_online_only), dialogMessage());
    }
}
