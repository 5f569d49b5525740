/*
 * Tests invitations end to end. One user sends invitations through the invite screen, then the
 * session switches to the invited user. That user opens the target through a link delivered to the
 * messages screen and answers the invitation. Helpers from GroupsTest open groups, pick menu items
 * and read cards. Every step that waits on the server goes through waitUntil, because replies
 * arrive off the main thread.
 */
package com.melnetix.android.studyspace;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.melnetix.android.studyspace.objects.Message;
import com.melnetix.android.studyspace.screens.activities.InviteUserActivity;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.MessagesActivity;
import com.melnetix.android.studyspace.screens.activities.NewMessageActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.screens.fragments.UserGroupsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.melnetix.android.studyspace.GroupsTest.card;
import static com.melnetix.android.studyspace.GroupsTest.listed;
import static com.melnetix.android.studyspace.GroupsTest.menuShows;
import static com.melnetix.android.studyspace.GroupsTest.openFromMyGroups;
import static com.melnetix.android.studyspace.GroupsTest.openMyGroups;
import static com.melnetix.android.studyspace.GroupsTest.pickMenu;
import static com.melnetix.android.studyspace.GroupsTest.shown;
import static com.melnetix.android.studyspace.GroupsTest.switchUser;
import static com.melnetix.android.studyspace.GroupsTest.tapRow;
import static com.melnetix.android.studyspace.GroupsTest.waitForDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Invitations by e-mail into a group or an organization, and what the invited user does with them.
 */
public class GroupsInvitationTest extends AppTestCase {

    /** The leader invites by e-mail from the group's menu, as a leader or not. */
    static void invite(UserGroupDetailsActivity from, String email, boolean asLeader) {
        // The menu item starts the invite screen; next takes that screen from the details screen's
        // started activities and checks its class.
        pickMenu(from, R.id.invite);
        InviteUserActivity invite = next(from, InviteUserActivity.class);
        type(invite, R.id.invite_email, email);
        ((CheckBox) invite.findViewById(R.id.invite_as_leader)).setChecked(asLeader);
        invite.findViewById(R.id.invite_send).performClick();
        // Waits for the invite screen to close after sending. A screen that never closes fails the
        // test after 15 seconds.
        waitUntil(invite::isFinishing);
    }

    @Test
    public void invitedUserDeclinesOneInvitationOnTheGroupAndAcceptsTheOneAsLeader() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        UserGroupDetailsActivity group = openFromMyGroups(main, openMyGroups(main, "Tuesday Study Circle"), 1, "Tuesday Study Circle");
        // Two invitations go to the same address on the same group, first as a member and then as
        // a leader.
        invite(group, "carol@example.com", false);
        invite(group, "carol@example.com", true);

        // Carol opens the group from a link in a message: the screen shows the server's reply, invitation included.
        main = switchUser(main, "carol@example.com", "carol-pass3");
        // The inbox is kept as a controller, so newIntent can later deliver links to the live
        // activity.
        ActivityController<MessagesActivity> inbox = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(main, MessagesActivity.class)).setup();
        // A view intent carrying a group URL, which the inbox turns into a started group details
        // screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/groups/1"));
        inbox.newIntent(link);
        UserGroupDetailsActivity details = waitForDetails(next(inbox.get(), UserGroupDetailsActivity.class));
        waitUntil(() -> shown(details.findViewById(R.id.invitation_container)));
        // Declining answers only the invitation shown; the box then disappears.
        details.findViewById(R.id.btn_inv_dec).performClick();
        waitUntil(() -> !shown(details.findViewById(R.id.invitation_container)));
        // No edit item in the menu means the decline gave no leader rights.
        assertFalse(menuShows(details, R.id.edit_group));

        // The same link again opens a new details screen, which still offers the remaining
        // invitation.
        inbox.newIntent(link);
        UserGroupDetailsActivity again = waitForDetails(next(inbox.get(), UserGroupDetailsActivity.class));
        waitUntil(() -> shown(again.findViewById(R.id.invitation_container)));
        again.findViewById(R.id.btn_inv_acc).performClick();
        // Waits for both effects of accepting: the edit item appears and the user is listed among
        // the leaders.
        waitUntil(() -> menuShows(again, R.id.edit_group) && listed((ListView) again.findViewById(R.id.lv_group_details_leaders), "Carol Newcomer"));
        // No invitation box is left once the second invitation is accepted.
        assertFalse(shown(again.findViewById(R.id.invitation_container)));
    }

    @Test
    public void adminInvitedThroughAMessageLinkMessagesAnotherAdminFromTheCard() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        final UserGroupsFragment aliceGroups = openMyGroups(main, "Tuesday Study Circle");
        // Row 0 of the leader's groups list is the organization.
        UserGroupDetailsActivity org = openFromMyGroups(main, aliceGroups, 0, "Riverside Learning Center");
        pickMenu(org, R.id.invite);
        InviteUserActivity invite = next(org, InviteUserActivity.class);
        type(invite, R.id.invite_email, "bob@example.com");
        invite.findViewById(R.id.invite_send).performClick();
        waitUntil(invite::isFinishing);

        // Bob follows the link in the invitation message.
        main = switchUser(main, "bob@example.com", "bob-pass2");
        ActivityController<MessagesActivity> inbox = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(main, MessagesActivity.class)).setup();
        // The invitation arrives as a message, so the inbox list must fill before its first item
        // is read.
        final ListView messages = (ListView) inbox.get().findViewById(R.id.messages_list);
        waitUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0);
        // Matches https, then any run of non-space characters, a path segment of /invitation/ and
        // a further non-space run.
        Matcher link = Pattern.compile("https://\\S+/invitation/\\S+").matcher(((Message) messages.getAdapter().getItem(0)).getText());
        // find must succeed before group is called, which otherwise throws IllegalStateException.
        assertTrue(link.find());
        // The link is delivered as a view intent to the same inbox. The only sign of acceptance
        // the test waits for is a toast with the accepted_invitation text.
        inbox.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())));
        waitUntil(() -> inbox.get().getString(R.string.accepted_invitation).equals(ShadowToast.getTextOfLatestToast()));

        // Now an admin too, Bob can message Alice from her card, but not himself.
        final UserGroupsFragment myGroups = openMyGroups(main, "Tuesday Study Circle");
        org = openFromMyGroups(main, myGroups, 0, "Riverside Learning Center");
        ListView admins = (ListView) org.findViewById(R.id.lv_org_admins);
        tapRow(admins, "Bob Student");
        assertFalse(shown(card().findViewById(R.id.btn_user_info_send_message)));
        // Dismissed before the next tap, so only one card is open when card is called again.
        card().dismiss();
        tapRow(admins, "Alice Reader");
        AlertDialog card = card();
        View send = card.findViewById(R.id.btn_user_info_send_message);
        // On another admin's card, the second button row and the send button both show.
        assertTrue(shown(card.findViewById(R.id.second_user_dialog_buttons_layout)) && shown(send));
        send.performClick();
        // The send button starts the new message screen from the organization details screen.
        NewMessageActivity message = next(org, NewMessageActivity.class);
        // The tapped admin's user id is expected in message_receiver; 0, the default when the
        // extra is missing, would fail.
        assertEquals(1, message.getIntent().getIntExtra("message_receiver", 0));
        // key_org must be present and true; a missing extra falls back to false and fails.
        assertTrue(message.getIntent().getBooleanExtra("key_org", false));
    }
}
