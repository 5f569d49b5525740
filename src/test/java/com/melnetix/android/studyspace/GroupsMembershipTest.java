/*
 * Robolectric tests that drive one group's membership through two accounts in turn: a member
 * leaves and asks to join again while the leader declines, and the leader approves a pending
 * request and later removes that member. Each test logs in, opens My groups, opens the group's
 * details from the groups tab (page 1), and works the menu, confirmation dialogs and person cards
 * through the static helpers of GroupsTest. switchUser logs out and in again, so the other account
 * sees what the first one changed. Server replies arrive asynchronously, so each changed state is
 * checked inside waitUntil rather than asserted at once.
 */
package com.melnetix.android.studyspace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.melnetix.android.studyspace.objects.Group;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.screens.fragments.UserGroupsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.melnetix.android.studyspace.GroupsTest.card;
import static com.melnetix.android.studyspace.GroupsTest.listed;
import static com.melnetix.android.studyspace.GroupsTest.menuShows;
import static com.melnetix.android.studyspace.GroupsTest.openFromMyGroups;
import static com.melnetix.android.studyspace.GroupsTest.openMyGroups;
import static com.melnetix.android.studyspace.GroupsTest.page;
import static com.melnetix.android.studyspace.GroupsTest.pickMenu;
import static com.melnetix.android.studyspace.GroupsTest.pressDialog;
import static com.melnetix.android.studyspace.GroupsTest.shown;
import static com.melnetix.android.studyspace.GroupsTest.switchUser;
import static com.melnetix.android.studyspace.GroupsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Membership of group 1 changed by its members and its leader, seen by a second user.
 */
public class GroupsMembershipTest extends AppTestCase {

    @Test
    public void memberLeavesAfterAConfirmationRequestsToJoinAgainAndTheLeaderRejectsIt() throws Exception {
        MainActivity main = login("bob@example.com", "bob-pass2");
        // Tab 1 is the groups page of My groups; as a plain member the menu offers Leave and none
        // of Join, Edit or Invite, which the next two lines check.
        final UserGroupDetailsActivity details = openFromMyGroups(main, openMyGroups(main, "Tuesday Study Circle"), 1, "Tuesday Study Circle");
        assertTrue(menuShows(details, R.id.group_leave));
        assertFalse(menuShows(details, R.id.group_join) || menuShows(details, R.id.edit_group) || menuShows(details, R.id.invite));

        // Leave asks for confirmation first; only after the positive button and the server's
        // answer does Join replace Leave, hence the wait instead of an assertion.
        pickMenu(details, R.id.group_leave);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> menuShows(details, R.id.group_join));

        // Joining again gives no membership at once: the menu turns back to Leave while the toast
        // reports that a request was sent, so the user counts as pending.
        pickMenu(details, R.id.group_join);
        waitUntil(() -> menuShows(details, R.id.group_leave));
        assertEquals(details.getString(R.string.request_join_to_group), ShadowToast.getTextOfLatestToast());

        // Approved groups first, then the title row and the pending request.
        UserGroupsFragment myGroups = openMyGroups(main, "Open Readers", "Tuesday Study Circle");
        // The wait is needed because the list reloads after the request; a null item at index 1 is
        // how the adapter holds the title row, so the count 3 is one approved group, the title and
        // the pending one.
        ListView groups = page(myGroups, 1).getListView();
        waitUntil(() -> groups.getAdapter().getCount() == 3);
        assertEquals("Open Readers", ((Group) groups.getAdapter().getItem(0)).getName());
        assertNull(groups.getAdapter().getItem(1));
        assertEquals("Tuesday Study Circle", ((Group) groups.getAdapter().getItem(2)).getName());

        // The leader declines the request.
        main = switchUser(main, "alice@example.com", "alice-pass1");
        // The same group opened by its leader shows the request in the unapproved members list.
        UserGroupDetailsActivity leaderView = openFromMyGroups(main, openMyGroups(main, "Tuesday Study Circle"), 1, "Tuesday Study Circle");
        final ListView requests = (ListView) leaderView.findViewById(R.id.lv_group_details_unapproved_members);
        tapRow(requests, "Bob Student");
        // A pending person's card shows the two-button row for approve and decline and hides the
        // remove button, which belongs to approved members only.
        assertTrue(shown(card().findViewById(R.id.user_info_two_buttons_ll)));
        assertFalse(shown(card().findViewById(R.id.btn_user_info_remove_from_group)));
        card().findViewById(R.id.btn_user_info_decline).performClick();
        // Declining takes the row out of the requests, and the person never reaches the members
        // list either.
        waitUntil(() -> !listed(requests, "Bob Student"));
        assertFalse(listed((ListView) leaderView.findViewById(R.id.lv_group_details_members), "Bob Student"));

        main = switchUser(main, "bob@example.com", "bob-pass2");
        UserGroupsFragment after = openMyGroups(main, "Open Readers");
        // With the request gone, the title row and the pending group both drop out, so the
        // member's groups tab goes from 3 rows to 1.
        waitUntil(() -> page(after, 1).getListView().getAdapter().getCount() == 1);
    }

    @Test
    public void leaderApprovesARequestThenRemovesTheMemberAfterAConfirmation() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        UserGroupDetailsActivity details = openFromMyGroups(main, openMyGroups(main, "Tuesday Study Circle"), 1, "Tuesday Study Circle");
        final ListView members = (ListView) details.findViewById(R.id.lv_group_details_members);
        // The leader taps the pending newcomer, whose card carries the add button.
        tapRow((ListView) details.findViewById(R.id.lv_group_details_unapproved_members), "Carol Newcomer");
        card().findViewById(R.id.btn_user_info_add_to_group).performClick();
        // Approving moves the person into the members list; with no requests left the whole
        // unapproved section hides.
        waitUntil(() -> listed(members, "Carol Newcomer"));
        assertFalse(shown(details.findViewById(R.id.unapproved_users_ll)));

        // Carol now has the group among her approved ones.
        main = switchUser(main, "carol@example.com", "carol-pass3");
        UserGroupsFragment myGroups = openMyGroups(main, "Tuesday Study Circle");
        // A count of 1 shows the group is now approved for the newcomer: no null title row or
        // pending entry comes before it.
        waitUntil(() -> page(myGroups, 1).getListView().getAdapter().getCount() == 1);

        main = switchUser(main, "alice@example.com", "alice-pass1");
        // The details are opened afresh after switching back, and the members list is looked up on
        // this new screen.
        details = openFromMyGroups(main, openMyGroups(main, "Tuesday Study Circle"), 1, "Tuesday Study Circle");
        final ListView membersNow = (ListView) details.findViewById(R.id.lv_group_details_members);
        tapRow(membersNow, "Carol Newcomer");
        AlertDialog card = card();
        // For an approved member the card has no approve/decline row, only the remove button.
        assertFalse(shown(card.findViewById(R.id.user_info_two_buttons_ll)));
        card.findViewById(R.id.btn_user_info_remove_from_group).performClick();
        // The negative button cancels the removal: the card stays open and the member stays
        // listed.
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(card.isShowing() && listed(membersNow, "Carol Newcomer"));
        card.findViewById(R.id.btn_user_info_remove_from_group).performClick();
        // Only the positive button of the second confirmation removes the member, which the wait
        // then sees in the list.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !listed(membersNow, "Carol Newcomer"));
    }
}
