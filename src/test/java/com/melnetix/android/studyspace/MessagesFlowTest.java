/*
 * Runs two users' mail through the app's message screens on a shared server: composing to a user
 * and a group, reading, replying, following a link in a message body, listing the boxes, trash and
 * recovery, and answering invitations. Each test either logs in and drives the activities, or
 * calls the server's JSON API directly through api(...) to seed messages and to check what the
 * server holds afterwards. The helpers form a chain: openBoxController starts a box activity from
 * the drawer's intent and waits for its load, openMessage and openRow pick rows out of that list,
 * and listed, notListed, shown and text wrap UI checks as Callables for waitUntil. Because the
 * server keeps its state across the class's tests, each test uses subjects of its own and checks
 * with contains instead of exact lists.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetix.android.studyspace.objects.Message;
import com.melnetix.android.studyspace.objects.Recipient;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.MessagesActivity;
import com.melnetix.android.studyspace.screens.activities.NewMessageActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.screens.fragments.MessageDetailsFragment;
import com.melnetix.android.studyspace.widgets.RecipientsAutoCompleteView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages from the drawer: two users writing to each other, the boxes, trash, and invitations.
 * Server state is shared by the methods of a class, so each works on messages of its own.
 */
public class MessagesFlowTest extends AppTestCase {

    static final String ALICE = "alice@example.com", ALICE_PASS = "alice-pass1";
    static final String BOB = "bob@example.com", BOB_PASS = "bob-pass2";

    @Test
    public void newMessageToUserAndGroupIsReadRepliedToAndItsLinkOpensTheGroup() throws Exception {
        // The first user composes from the inbox menu; the two prefixes pick one user and one
        // group from the server's suggestions.
        MainActivity alice = login(ALICE, ALICE_PASS);
        NewMessageActivity compose = newMessage(alice);
        RecipientsAutoCompleteView to = (RecipientsAutoCompleteView) compose.findViewById(R.id.message_receiver);
        addRecipient(to, "Caro");
        addRecipient(to, "Tues");
        type(compose, R.id.message_new_subject, "Reading plan");
        type(compose, R.id.message_body, "See https://app.example/groups/2/?ref=mail first.");
        send(compose);

        // the group brings in bob; the sent box lists both recipients
        assertTrue(subjects(api(BOB, BOB_PASS, "GET", "/messages/inbox.json", null)).contains("Reading plan"));
        assertTrue(subjects(api("carol@example.com", "carol-pass3", "GET", "/messages/inbox.json", null)).contains("Reading plan"));
        MessagesActivity sent = openBox(alice, 1);
        openMessage(sent, "Reading plan");
        // The sent box joins the recipient names with ", " in the order they were added, the user
        // first and then the group.
        waitUntil(text(sent, R.id.message_details_recipients, "Carol Newcomer, Tuesday Study Circle"));
        logout(alice);

        MainActivity bob = login(BOB, BOB_PASS);
        ActivityController<MessagesActivity> box = openBoxController(bob, 0);
        MessagesActivity bobInbox = box.get();
        openMessage(bobInbox, "Reading plan");
        assertEquals("Alice Reader", ((TextView) bobInbox.findViewById(R.id.message_details_sender)).getText().toString());
        // Opening the message must mark it read on the server, which happens in the background, so
        // the server is polled.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return find(api(BOB, BOB_PASS, "GET", "/messages/inbox.json", null), "Reading plan").getBoolean("read");
            }
        });

        // the link in the text comes back to this screen and opens the group
        TextView body = (TextView) bobInbox.findViewById(R.id.message_details_text);
        ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class)[0].onClick(body);
        Intent link = shadowOf(bobInbox).getNextStartedActivity();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo target = pm.resolveActivity(link, 0).activityInfo;
        // The link resolves back to MessagesActivity in single-top mode, so delivering it through
        // newIntent reuses this same box instead of stacking a new one.
        assertEquals(MessagesActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, target.launchMode);
        box.newIntent(link);
        Intent group = shadowOf(bobInbox).getNextStartedActivity();
        assertEquals(UserGroupDetailsActivity.class.getName(), group.getComponent().getClassName());
        // The group id in the link's path reaches the details screen as the "group_id" extra; 0 is
        // the default, so a missing extra would fail this check.
        assertEquals(2, group.getIntExtra("group_id", 0));

        shadowOf(bobInbox).clickMenuItem(R.id.message_reply);
        NewMessageActivity reply = next(bobInbox, NewMessageActivity.class);
        // The reply screen fills in the subject by prefixing "Re: " to the original.
        assertEquals("Re: Reading plan", ((EditText) reply.findViewById(R.id.message_new_subject)).getText().toString());
        type(reply, R.id.message_body, "Done.");
        send(reply);
        assertTrue(subjects(api(ALICE, ALICE_PASS, "GET", "/messages/inbox.json", null)).contains("Re: Reading plan"));
    }

    @Test
    public void boxesListTheirMessagesAndRefreshFetchesNewOnes() throws Exception {
        // User id 2 is the recipient, and it is the second user's inbox that finds the message.
        sendAs(ALICE, ALICE_PASS, 2, "Box one");
        MainActivity bob = login(BOB, BOB_PASS);
        MessagesActivity sent = openBox(bob, 1);
        waitUntil(shown(sent));
        // Checked once after the sent box has loaded: a message the user only received must not
        // appear among their sent messages.
        assertFalse(listed(sent, "Box one").call());
        MessagesActivity inbox = openBox(bob, 0);
        waitUntil(listed(inbox, "Box one"));

        sendAs(ALICE, ALICE_PASS, 2, "Box two");
        // The refresh item must fetch the message sent after the box first loaded.
        shadowOf(inbox).clickMenuItem(R.id.message_refresh);
        waitUntil(listed(inbox, "Box two"));
    }

    @Test
    public void deletedMessageGoesToTrashIsRecoveredAndTrashIsEmptied() throws Exception {
        sendAs(ALICE, ALICE_PASS, 2, "Old news");
        MainActivity bob = login(BOB, BOB_PASS);
        MessagesActivity inbox = openBox(bob, 0);
        openMessage(inbox, "Old news");
        shadowOf(inbox).clickMenuItem(R.id.message_delete);
        // Deleting from the open message closes it and the row leaves the inbox list.
        waitUntil(notListed(inbox, "Old news"));

        MessagesActivity trash = openBox(bob, 2);
        openMessage(trash, "Old news");
        shadowOf(trash).clickMenuItem(R.id.message_recover);
        waitUntil(notListed(trash, "Old news"));
        // Recovery puts the message back in the server's inbox, not just out of the trash list.
        assertTrue(subjects(api(BOB, BOB_PASS, "GET", "/messages/inbox.json", null)).contains("Old news"));

        inbox = openBox(bob, 0);
        openMessage(inbox, "Old news");
        shadowOf(inbox).clickMenuItem(R.id.message_delete);
        waitUntil(notListed(inbox, "Old news"));
        // a box that has shown a message still redraws
        trash = openBox(bob, 2);
        openMessage(trash, "Old news");
        // Back from the details returns to the list, which must redraw even after showing a
        // message.
        trash.onBackPressed();
        // the box's own refresh is in first: a late one would bring back the rows the emptying cleared
        waitForBackgroundWork();
        shadowOf(trash).clickMenuItem(R.id.message_empty_trash);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(trash.getString(R.string.empty_trash_message), shadowOf(confirm).getMessage().toString());
        // Emptying only happens after the dialog's positive button; the menu click alone just
        // shows the confirmation.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(notListed(trash, "Old news"));
        // The server's trash no longer holds the message, so the emptying reached the server and
        // not only the list.
        assertFalse(subjects(api(BOB, BOB_PASS, "GET", "/messages/trash.json", null)).contains("Old news"));
    }

    @Test
    public void invitationInAMessageIsAcceptedDeclinedOrAcceptedByItsLink() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three invitations from the second user to the first for group 2 give three
            // invitation messages, answered in three different ways.
            api(BOB, BOB_PASS, "POST", "/invitations.json", "email=" + encode(ALICE) + "&group_id=2&leader=0");
        }
        MainActivity alice = login(ALICE, ALICE_PASS);
        ActivityController<MessagesActivity> box = openBoxController(alice, 0);
        final MessagesActivity inbox = box.get();
        Callable<Boolean> listed = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count stays 3 after answers, so answered invitations remain in the inbox and
                // only their buttons change.
                return invitationRows(inbox).size() == 3;
            }
        };
        for (int i = 0; i < 2; i++) {
            waitUntil(listed);
            openRow(inbox, invitationRows(inbox).get(i));
            final View buttons = inbox.findViewById(R.id.invitation_container);
            assertEquals(View.VISIBLE, buttons.getVisibility());
            // The first invitation is accepted and the second declined, each through its button on
            // the details screen.
            inbox.findViewById(i == 0 ? R.id.btn_inv_acc : R.id.btn_inv_dec).performClick();
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The buttons hide once the server has taken the answer, which is the signal
                    // that this answer is done.
                    return buttons.getVisibility() == View.GONE;
                }
            });
            inbox.onBackPressed();
        }

        waitUntil(listed);
        openRow(inbox, invitationRows(inbox).get(2));
        TextView body = (TextView) inbox.findViewById(R.id.message_details_text);
        ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class)[0].onClick(body);
        Intent link = shadowOf(inbox).getNextStartedActivity();
        // The third invitation is accepted through the invitation link in its body instead of a
        // button.
        assertTrue(link.getDataString().startsWith("https://app.example/invitation/"));
        // Delivering the link to the single-top box makes the box accept the invitation, and the
        // box confirms it with a toast.
        box.newIntent(link);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inbox.getString(R.string.accepted_invitation).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // a member now, with no invitation left pending
        JSONObject group = ((JSONObject) api(ALICE, ALICE_PASS, "GET", "/groups/2.json", null)).getJSONObject("group");
        // After the link, the group reports the first user as unable to join and with no pending
        // invitation link, which means they are a member.
        assertFalse(group.getBoolean("can_join"));
        assertTrue(group.isNull("invitation_link"));
    }

    // ------------------------------------------------------------------ steps

    /** Drawer "Messages", then the inbox (0), sent (1) or trash (2) row; returns once the box has loaded. */
    static ActivityController<MessagesActivity> openBoxController(MainActivity main, int box) throws Exception {
        // Drawer position 3 opens the messages hub, whose three rows start the boxes.
        openDrawerItem(main, 3);
        View hub = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        hub.findViewById(box == 0 ? R.id.messages_inbox : box == 1 ? R.id.messages_sent : R.id.messages_trash).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the box activity is built and set up
        // from that intent here.
        ActivityController<MessagesActivity> opened = Robolectric.buildActivity(MessagesActivity.class, intent).setup();
        // Waits for the box's first load, so callers see a filled list and no later refresh can
        // overwrite what they do next.
        waitForBackgroundWork();
        return opened;
    }

    static MessagesActivity openBox(MainActivity main, int box) throws Exception {
        return openBoxController(main, box).get();
    }

    /** A new message, from the inbox's menu. */
    static NewMessageActivity newMessage(MainActivity main) throws Exception {
        MessagesActivity inbox = openBox(main, 0);
        // The new-message item is on the inbox's menu, so composing always goes through the inbox.
        shadowOf(inbox).clickMenuItem(R.id.message_new);
        return next(inbox, NewMessageActivity.class);
    }

    static void logout(MainActivity main) throws Exception {
        // Drawer position 9 asks for logout, and the dialog's positive button confirms it.
        openDrawerItem(main, 9);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Types into the recipient field and takes the server's first suggestion as a token, once it is one for what
     * was typed: until then the list holds the suggestions for the text before.
     */
    static void addRecipient(final RecipientsAutoCompleteView to, final String typed) {
        // The token count is taken before typing, so the wait below can tell when exactly one new
        // token was added.
        final int tokens = to.getObjects().size();
        to.append(typed);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Suggestions for the earlier text may still be showing, so the check waits until
                // the first suggestion's name starts with the typed prefix.
                return to.getAdapter().getCount() > 0 && ((Recipient) to.getAdapter().getItem(0)).getName().startsWith(typed);
            }
        });
        // performCompletion takes the first suggestion, which after the wait is one for the typed
        // prefix.
        to.performCompletion();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return to.getObjects().size() == tokens + 1;
            }
        });
        // the suggestions asked for the text left after the token come in before the next term is typed
        waitForBackgroundWork();
    }

    static void send(final Activity compose) {
        shadowOf(compose).clickMenuItem(R.id.message_send);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The compose screen finishes only after the send, so finishing is the sign the
                // message went out.
                return compose.isFinishing();
            }
        });
    }

    static List<Message> rows(MessagesActivity box) {
        List<Message> rows = new ArrayList<>();
        ListView list = (ListView) box.findViewById(R.id.messages_list);
        // A missing list or adapter counts as no rows, so polling before the box loads returns
        // empty instead of throwing.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add((Message) list.getAdapter().getItem(i));
        }
        return rows;
    }

    static Callable<Boolean> listed(final MessagesActivity box, final String subject) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Message m : rows(box)) {
                    if (m.getSubject().equals(subject)) return true;
                }
                return false;
            }
        };
    }

    static Callable<Boolean> notListed(final MessagesActivity box, final String subject) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The list must exist, so a box that has not shown its list yet does not count as
                // the row being gone.
                return box.findViewById(R.id.messages_list) != null && !listed(box, subject).call();
            }
        };
    }

    /** The list has loaded: it or its empty view shows. */
    static Callable<Boolean> shown(final MessagesActivity box) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The box counts as loaded once its progress indicator is gone, whether rows or
                // the empty view show.
                return box.findViewById(R.id.messages_progress).getVisibility() == View.GONE;
            }
        };
    }

    static Callable<Boolean> text(final Activity a, final int id, final String expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the view's whole text, so a partial or differently joined text does not
                // count as a match.
                return expected.equals(((TextView) a.findViewById(id)).getText().toString());
            }
        };
    }

    static void openRow(MessagesActivity box, int position) {
        ListView list = (ListView) box.findViewById(R.id.messages_list);
        // The position serves as the id too, and idle runs the click's fragment change before the
        // check below.
        list.performItemClick(null, position, position);
        idle();
        // A row click swaps the container to the message details, which the callers then read and
        // act on.
        assertTrue(box.getSupportFragmentManager().findFragmentById(R.id.messages_container) instanceof MessageDetailsFragment);
    }

    static void openMessage(MessagesActivity box, String subject) {
        // Waits for the row, so the loop below only returns without opening if the row is gone
        // again by then.
        waitUntil(listed(box, subject));
        List<Message> rows = rows(box);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getSubject().equals(subject)) {
                openRow(box, i);
                return;
            }
        }
    }

    static List<Integer> invitationRows(MessagesActivity box) {
        List<Integer> found = new ArrayList<>();
        List<Message> rows = rows(box);
        for (int i = 0; i < rows.size(); i++) {
            // A row counts as an invitation when its message carries an invitation object; the
            // indices refer to the current list.
            if (rows.get(i).getInvitation() != null) found.add(i);
        }
        return found;
    }

    // ------------------------------------------------------------------ the stand-in server, directly

    static void sendAs(String email, String password, int userId, String subject) throws Exception {
        // A form-encoded POST to the server as the given sender; the text is the subject plus "
        // text", and both values are URL-encoded.
        api(email, password, "POST", "/messages.json", "message[recipient_ids][]=" + userId
                + "&message[subject]=" + encode(subject) + "&message[text]=" + encode(subject + " text"));
    }

    /** Subjects of a mailbox answer ([{"message": {...}}]). */
    static List<String> subjects(Object box) throws Exception {
        List<String> subjects = new ArrayList<>();
        JSONArray a = (JSONArray) box;
        // Each array entry wraps its message in a "message" object; any other shape fails the cast
        // or the lookup.
        for (int i = 0; i < a.length(); i++) subjects.add(a.getJSONObject(i).getJSONObject("message").getString("subject"));
        return subjects;
    }

    static JSONObject find(Object box, String subject) throws Exception {
        JSONArray a = (JSONArray) box;
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.getJSONObject(i).getJSONObject("message");
            if (m.getString("subject").equals(subject)) return m;
        }
        // A missing subject fails the calling test with an AssertionError, so callers polling
        // through waitUntil depend on how waitUntil treats that error.
        throw new AssertionError("no message " + subject);
    }
}
