/*
 * Drives MessagesActivity, NewMessageActivity and the recipient field through Robolectric, with
 * messages seeded as real server traffic through sendAs and raw api calls. Each test logs a user
 * in, opens boxes by drawer position with openBox, and lets waitUntil poll predicates such as
 * listed, notListed or a row count until the screen catches up. Server state is then read again
 * through api, so every check compares what the app shows with what the server holds. setOnline
 * switches the network, and each test that turns it off turns it back on before it ends.
 */
package com.melnetix.android.studyspace;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetix.android.studyspace.objects.Message;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.MessagesActivity;
import com.melnetix.android.studyspace.screens.activities.NewMessageActivity;
import com.melnetix.android.studyspace.widgets.RecipientsAutoCompleteView;
import com.tokenautocomplete.ViewSpan;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static com.melnetix.android.studyspace.MessagesFlowTest.ALICE;
import static com.melnetix.android.studyspace.MessagesFlowTest.ALICE_PASS;
import static com.melnetix.android.studyspace.MessagesFlowTest.BOB;
import static com.melnetix.android.studyspace.MessagesFlowTest.BOB_PASS;
import static com.melnetix.android.studyspace.MessagesFlowTest.find;
import static com.melnetix.android.studyspace.MessagesFlowTest.listed;
import static com.melnetix.android.studyspace.MessagesFlowTest.newMessage;
import static com.melnetix.android.studyspace.MessagesFlowTest.openBox;
import static com.melnetix.android.studyspace.MessagesFlowTest.openMessage;
import static com.melnetix.android.studyspace.MessagesFlowTest.notListed;
import static com.melnetix.android.studyspace.MessagesFlowTest.rows;
import static com.melnetix.android.studyspace.MessagesFlowTest.sendAs;
import static com.melnetix.android.studyspace.MessagesFlowTest.subjects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the mailboxes: which box keeps a message, paging, and offline changes sent later.
 */
public class MessagesRulesTest extends AppTestCase {

    @Test
    public void receivedSentAndServerTrashedMessagesAreKeptInTheirOwnBoxes() throws Exception {
        // Seeds every box: ALICE sends "Out" and receives "In" and "Gone" from BOB, then one
        // received and one sent message are moved to the server's trash.
        sendAs(ALICE, ALICE_PASS, 2, "Out");
        sendAs(BOB, BOB_PASS, 1, "In");
        sendAs(BOB, BOB_PASS, 1, "Gone");
        // The server assigns ids, so each one is found by subject in the inbox or sent list before
        // DELETE moves that message to the trash box.
        int gone = find(api(ALICE, ALICE_PASS, "GET", "/messages/inbox.json", null), "Gone").getInt("id");
        api(ALICE, ALICE_PASS, "DELETE", "/messages/" + gone + ".json", null);
        sendAs(ALICE, ALICE_PASS, 2, "Sent gone");
        int sentGone = find(api(ALICE, ALICE_PASS, "GET", "/messages/sent.json", null), "Sent gone").getInt("id");
        api(ALICE, ALICE_PASS, "DELETE", "/messages/" + sentGone + ".json", null);

        MainActivity alice = login(ALICE, ALICE_PASS);
        // one box at a time, as a user opens them: a box's reply is taken in only while it is the last one opened
        MessagesActivity inbox = openBox(alice, 0);
        // Each box is awaited before the next one opens; the trash must hold both the received and
        // the sent deleted message.
        waitUntil(listed(inbox, "In"));
        MessagesActivity sent = openBox(alice, 1);
        waitUntil(listed(sent, "Out"));
        MessagesActivity trash = openBox(alice, 2);
        waitUntil(listed(trash, "Gone"));
        // These checks run only after all three boxes have settled, so a reply taken into the
        // wrong box would show here as a subject listed twice.
        assertFalse(listed(inbox, "Out").call() || listed(inbox, "Gone").call());
        assertFalse(listed(sent, "In").call() || listed(sent, "Gone").call());
        assertFalse(listed(trash, "In").call() || listed(trash, "Out").call());

        // the trash's row of the unread received message, reused for the sent one, is drawn as read
        waitUntil(listed(trash, "Sent gone"));
        // Subjects in row order give the adapter positions of "Gone" and "Sent gone".
        List<String> shown = new ArrayList<>();
        for (Message m : rows(trash)) shown.add(m.getSubject());
        ListView list = (ListView) trash.findViewById(R.id.messages_list);
        // A null convertView makes the adapter inflate a fresh row; "Gone" is still unread, so its
        // date gets message_date_unread.
        View row = list.getAdapter().getView(shown.indexOf("Gone"), null, list);
        TextView date = (TextView) row.findViewById(R.id.message_time);
        assertEquals(trash.getResources().getColor(R.color.message_date_unread), date.getCurrentTextColor());
        // The same row is passed back as convertView and rebound for "Sent gone"; the earlier date
        // TextView is kept, so the colour must be reset to message_date on the reused view.
        list.getAdapter().getView(shown.indexOf("Sent gone"), row, list);
        assertEquals(trash.getResources().getColor(R.color.message_date), date.getCurrentTextColor());
    }

    @Test
    public void everyPageOfThirtyIsFetchedAndTheBoxIsKeptForOffline() throws Exception {
        // 61 messages make three pages of thirty (30 + 30 + 1), so the count of 61 is reached only
        // once the last, partial page is in.
        for (int i = 0; i < 61; i++) {
            sendAs(ALICE, ALICE_PASS, 3, "Page message " + i);
        }
        // A third user, logged in with literal credentials, whose inbox is the one filled by
        // recipient argument 3.
        MainActivity carol = login("carol@example.com", "carol-pass3");
        final MessagesActivity inbox = openBox(carol, 0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(inbox).size() == 61;
            }
        });

        // a message opened while a refresh's second page is on its way ends that fetch; the next
        // one, on coming back, still reads every page, here with 31 new messages before it
        waitForBackgroundWork();
        shadowOf(inbox).clickMenuItem(R.id.message_refresh);
        // Spins until the main looper has queued work, which is the refresh's first answer, with a
        // 15 second cap so a lost answer cannot hang the test.
        for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // runs right after the first page's answer, which has asked for the second
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((ListView) inbox.findViewById(R.id.messages_list)).performItemClick(null, 0, 0);
                inbox.getSupportFragmentManager().executePendingTransactions();
            }
        });
        waitForBackgroundWork();
        // 31 more brings the server to 92 (61 + 31), which is four pages: 30, 30, 30 and 2.
        for (int i = 0; i < 31; i++) {
            sendAs(ALICE, ALICE_PASS, 3, "Late message " + i);
        }
        // Going back to the list refreshes it; 92 rows proves that every page is read even after
        // the earlier fetch was ended.
        inbox.onBackPressed();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(inbox).size() == 92;
            }
        });

        // With the network off the new activity can only read the database, so 92 rows shows that
        // the whole box was stored.
        setOnline(false);
        final MessagesActivity again = openBox(carol, 0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(again).size() == 92;
            }
        });
        setOnline(true);
    }

    @Test
    public void messagesReadAndDeletedOfflineAreSentWhenBackOnline() throws Exception {
        sendAs(ALICE, ALICE_PASS, 2, "Read me");
        sendAs(ALICE, ALICE_PASS, 2, "Drop me");
        MainActivity bob = login(BOB, BOB_PASS);
        MessagesActivity inbox = openBox(bob, 0);
        waitUntil(listed(inbox, "Drop me"));

        // Offline, opening marks the message read and the delete moves it to the local trash,
        // while the two server checks below show neither change has been sent yet.
        setOnline(false);
        openMessage(inbox, "Read me");
        inbox.onBackPressed();
        openMessage(inbox, "Drop me");
        shadowOf(inbox).clickMenuItem(R.id.message_delete);
        waitUntil(notListed(inbox, "Drop me"));
        MessagesActivity trash = openBox(bob, 2);
        waitUntil(listed(trash, "Drop me"));
        assertFalse(find(api(BOB, BOB_PASS, "GET", "/messages/inbox.json", null), "Read me").getBoolean("read"));
        assertTrue(subjects(api(BOB, BOB_PASS, "GET", "/messages/inbox.json", null)).contains("Drop me"));

        setOnline(true);
        // a box left before its database answers sends them on the next visit
        final CountDownLatch left = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    left.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Drawer item 3 shows the fragment with messages_inbox; its click starts MessagesActivity,
        // which is then built and run through its whole lifecycle while its query is still stuck
        // behind the latch.
        openDrawerItem(bob, 3);
        bob.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.messages_inbox).performClick();
        Robolectric.buildActivity(MessagesActivity.class, shadowOf(bob).getNextStartedActivity()).setup().pause().stop().destroy();
        // Released only after destroy, so the stuck database answer arrives for an activity that
        // is gone.
        left.countDown();
        waitForBackgroundWork();
        // A new visit to the inbox must send both queued changes; the server is polled until the
        // message is read and the deleted one has left the inbox.
        openBox(bob, 0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Object box = api(BOB, BOB_PASS, "GET", "/messages/inbox.json", null);
                return find(box, "Read me").getBoolean("read") && !subjects(box).contains("Drop me");
            }
        });
        assertTrue(subjects(api(BOB, BOB_PASS, "GET", "/messages/trash.json", null)).contains("Drop me"));
    }

    @Test
    public void aFreelyTypedRecipientIsNoRecipientAndSubjectAndTextAreRequired() throws Exception {
        MainActivity alice = login(ALICE, ALICE_PASS);
        NewMessageActivity compose = newMessage(alice);
        RecipientsAutoCompleteView to = (RecipientsAutoCompleteView) compose.findViewById(R.id.message_receiver);
        // Completing a typed address still makes exactly one token object, though, as the send
        // below shows, it counts as no recipient.
        to.append("someone@nowhere.example");
        to.performCompletion();
        assertEquals(1, to.getObjects().size());
        // a name typed without an at sign shows on its token
        to.append("Nobody");
        to.performCompletion();
        // ViewSpan keeps its view in a private field, read by reflection to get the name drawn on
        // each token.
        Field view = ViewSpan.class.getDeclaredField("view");
        view.setAccessible(true);
        List<String> tokens = new ArrayList<>();
        for (ViewSpan token : to.getText().getSpans(0, to.length(), ViewSpan.class)) {
            tokens.add(((TextView) ((View) view.get(token)).findViewById(R.id.tv_recipient_name)).getText().toString());
        }
        assertTrue(tokens.toString(), tokens.contains("Nobody") && tokens.contains("someone@nowhere.example"));

        // With only typed tokens and an empty subject and body, send puts an error on all three
        // fields; the activity stays open and starts nothing.
        shadowOf(compose).clickMenuItem(R.id.message_send);
        String required = compose.getString(R.string.error_field_required);
        assertEquals(compose.getString(R.string.error_field_receiver), String.valueOf(to.getError()));
        assertEquals(required, String.valueOf(((EditText) compose.findViewById(R.id.message_new_subject)).getError()));
        assertEquals(required, String.valueOf(((EditText) compose.findViewById(R.id.message_body)).getError()));
        assertFalse(compose.isFinishing());
        assertNull(shadowOf(compose).getNextStartedActivity());
    }
}
