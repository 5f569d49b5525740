/*
 * Drives the logged-in main screen under Robolectric. Each test logs in, moves through the
 * navigation drawer with select, then checks the fragment shown, the dialogs and toasts raised,
 * and what the server returns afterwards. Background work is never assumed finished: tests poll
 * with waitUntil on a visible condition. Where a toast or dialog could already be on record, they
 * first note the current count or instance so an older one cannot end the wait. The helpers at the
 * bottom read JSON with a regex, count substrings, reach the profile fragment's popup menu by
 * reflection and register a media-store provider so camera capture can run.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.screens.activities.FeedbackActivity;
import com.melnetix.android.studyspace.screens.activities.LoginActivity;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.MessagesActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.screens.fragments.AboutFragment;
import com.melnetix.android.studyspace.screens.fragments.MessagesFragment;
import com.melnetix.android.studyspace.screens.fragments.PurchaseHistoryFragment;
import com.melnetix.android.studyspace.screens.fragments.SearchFragment;
import com.melnetix.android.studyspace.screens.fragments.ShareFragment;
import com.melnetix.android.studyspace.screens.fragments.StudyFragment;
import com.melnetix.android.studyspace.screens.fragments.SurveysListFragment;
import com.melnetix.android.studyspace.screens.fragments.UserGroupsFragment;
import com.melnetix.android.studyspace.screens.fragments.UserProfileFragment;
import com.melnetix.android.studyspace.services.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs after a login: drawer, logout, profile, purchases, share, about, feedback and push.
 */
public class ShellMainTest extends AppTestCase {

    /**
     * Indexed by drawer position: picking entry i must show an instance of SCREENS[i]. Positions 3
     * and 4, messages and surveys, are also the entries whose badges are checked. The drawer's
     * tenth entry, position 9, has no class here because the logout test uses it.
     */
    private static final Class<?>[] SCREENS = {StudyFragment.class, UserProfileFragment.class, UserGroupsFragment.class,
            MessagesFragment.class, SurveysListFragment.class, PurchaseHistoryFragment.class, SearchFragment.class,
            AboutFragment.class, ShareFragment.class};

    @Test
    public void drawerOpensEachScreenWithTitleOnlineOnlyErrorsOfflineAndServerBadgeCounts() throws Exception {
        // A message is posted to recipient 1 before the login, so the inbox read further down has
        // an unread entry to count.
        String bob = token("bob@example.com", "bob-pass2");
        api("POST", "/messages.json?auth_token=" + bob, "message[recipient_ids][]=1&message[subject]=Hi&message[text]=Hello");
        final MainActivity main = login("alice@example.com", "alice-pass1");
        String[] titles = main.getResources().getStringArray(R.array.menu_drawer_list);
        // Ten titles: the nine SCREENS plus the entry at position 9.
        assertEquals(10, titles.length);
        for (int position = 0; position < SCREENS.length; position++) {
            select(main, position);
            waitForBackgroundWork();
            // The title is passed as the failure message, so a wrong screen names the drawer entry
            // that produced it.
            assertTrue(titles[position], SCREENS[position].isInstance(screen(main)));
            // Position 2, the groups screen, is the one entry whose action-bar title differs from
            // its drawer title.
            assertEquals(position == 2 ? main.getString(R.string.comment_my_groups) : titles[position],
                    main.getSupportActionBar().getTitle().toString());
        }

        final String alice = PreferenceHelper.getAccessToken();
        // The expected badge values come from the server: unread messages and votable surveys,
        // counted as substring hits in the raw JSON replies.
        final String messages = String.valueOf(count(api("GET", "/messages/inbox.json?auth_token=" + alice, null), "\"read\":false"));
        final String surveys = String.valueOf(count(api("GET", "/surveys.json?auth_token=" + alice, null), "\"can_vote\":true"));
        // The badges fill in asynchronously after login, so both are polled until they show the
        // server's counts.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.equals(drawerBadge(main, 3)) && surveys.equals(drawerBadge(main, 4));
            }
        });
        // Non-zero counts keep the badge match from passing on an empty or zero badge.
        assertNotEquals("0", messages);
        assertNotEquals("0", surveys);

        // Offline, the purchase history, search and share entries must refuse with the online-only
        // dialog. The current fragment stays in place, checked by identity rather than by class.
        setOnline(false);
        for (int position : new int[]{5, 6, 8}) {
            Fragment before = screen(main);
            select(main, position);
            assertEquals(main.getString(R.string.error_available_online_only), dialogMessage());
            assertSame(before, screen(main));
        }
    }

    @Test
    public void logoutAsksFirstAndCancelKeepsTheScreen() throws Exception {
        MainActivity main = login("bob@example.com", "bob-pass2");
        String token = PreferenceHelper.getAccessToken();
        // Position 9 asks for confirmation in an AlertDialog before anything is cleared.
        select(main, 9);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling leaves the study screen, the stored token and the activity untouched.
        assertTrue(screen(main) instanceof StudyFragment);
        assertEquals(token, PreferenceHelper.getAccessToken());
        assertFalse(main.isFinishing());

        select(main, 9);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The looper clock is moved forward a second, so work posted with a delay of up to that
        // long also runs before the checks.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.isFinishing());
        // After logout the token reads as the empty string, and the next activity started is
        // LoginActivity.
        assertEquals("", PreferenceHelper.getAccessToken());
        Activity loginScreen = next(main, LoginActivity.class);
        assertFalse(loginScreen.isFinishing());
    }

    @Test
    public void profileLoadsAndSavesFieldsAndPicturesFromCameraAndGallery() throws Exception {
        final MainActivity main = login("alice@example.com", "alice-pass1");
        select(main, 1);
        final Spinner countries = (Spinner) main.findViewById(R.id.user_countries);
        // The country spinner gets its adapter only after the profile loads. The wait also
        // requires the selected display name to map back to US.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return countries.getAdapter() != null && "US".equals(countryCode(main, countries.getSelectedItemPosition()));
            }
        });
        assertEquals("Alice", ((TextView) main.findViewById(R.id.et_user_name)).getText().toString());
        assertEquals("62701", ((TextView) main.findViewById(R.id.et_user_postal_code)).getText().toString());

        // the camera writes the picture into the file the app named; Android hands the file to the media store
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        // pickPhoto taps the avatar menu entry and returns the picker intent. The camera one
        // carries the output Uri the app expects to be written.
        Intent camera = pickPhoto(main, R.id.take_new_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Four bytes are written where the camera would put them, so the uploaded avatar can be
        // recognised by its length.
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        save(main);
        String avatar = field(profile(), "link_to_avatar");
        // A changed link shows the upload replaced the old avatar. A fetched body of length 4
        // matches the bytes written.
        assertNotEquals("/files/avatars/1/alice.png", avatar);
        assertEquals("4", String.valueOf(api("GET", avatar, null).length()));

        Intent gallery = pickPhoto(main, R.id.select_photo_from_gallery);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The gallery answers with a content Uri. Registering a three-byte stream on it lets the
        // resolver read it, and the saved avatar's length of 3 tells it apart from the camera's 4.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{5, 6, 7}));
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        type(main, R.id.et_user_name, "Alicia");
        type(main, R.id.et_user_last_name, "Reader-Smith");
        type(main, R.id.et_user_address, "3 Oak Road");
        type(main, R.id.et_user_phone, "555-0199");
        // The spinner holds display names, so the CA entry is found by mapping each position back
        // to a code.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("CA".equals(countryCode(main, i))) {
                countries.setSelection(i);
            }
        }
        // One save sends the text fields, the country and the gallery picture together. Each is
        // then read back from the server's profile.
        save(main);
        String saved = profile();
        assertEquals("Alicia", field(saved, "first_name"));
        assertEquals("Reader-Smith", field(saved, "last_name"));
        assertEquals("3 Oak Road", field(saved, "address1"));
        assertEquals("555-0199", field(saved, "phone"));
        assertEquals("CA", field(saved, "country"));
        assertEquals("3", String.valueOf(api("GET", field(saved, "link_to_avatar"), null).length()));
    }

    @Test
    public void profileListsInvalidFieldsAndShowsWrongCurrentPassword() throws Exception {
        final MainActivity main = login("carol@example.com", "carol-pass3");
        select(main, 1);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Carol".equals(((TextView) main.findViewById(R.id.et_user_name)).getText().toString());
            }
        });
        // Emptying the last name makes the save show one dialog listing every invalid field. For
        // this account that includes the country and postal code message.
        type(main, R.id.et_user_last_name, "");
        shadowOf(main).clickMenuItem(R.id.accept_changes);
        String message = dialogMessage();
        assertTrue(message, message.contains(main.getString(R.string.last_name_invalid)));
        assertTrue(message, message.contains(main.getString(R.string.empty_country_zip_code)));

        type(main, R.id.et_user_last_name, "Newcomer");
        type(main, R.id.et_user_postal_code, "12345");
        // The password dialog takes a wrong current password and still closes on accept. The
        // rejection only surfaces when the profile is saved.
        main.findViewById(R.id.btn_user_profile_change_pass).performClick();
        Dialog passwords = ShadowDialog.getLatestDialog();
        ((TextView) passwords.findViewById(R.id.et_old_pass)).setText("wrong-pass");
        ((TextView) passwords.findViewById(R.id.et_new_pass)).setText("carol-pass9");
        ((TextView) passwords.findViewById(R.id.et_confirm_new_pass)).setText("carol-pass9");
        passwords.findViewById(R.id.btn_accept_change_pass).performClick();
        assertFalse(passwords.isShowing());
        shadowOf(main).clickMenuItem(R.id.accept_changes);
        // Waits for a newer dialog than the password one, now showing, which carries the server's
        // error.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != passwords && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The text follows the "label message; " form that ParseEditProfileError builds for the
        // current_password key.
        assertEquals(main.getString(R.string.current_pass_error) + " is invalid; ", dialogMessage());
        // Logging in with the old password still works, so the refused change altered nothing.
        assertTrue(token("carol@example.com", "carol-pass3").length() > 0);
    }

    @Test
    public void purchaseHistoryListsOrdersOrShowsEmptyView() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        select(main, 5);
        final ListView list = (ListView) main.findViewById(R.id.purchase_list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // Alice has one order, so the list has one row and the empty view is hidden.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.purchase_empty_view).getVisibility());
        main.finish();

        // Alice's stored user details are cleared before Bob logs in on a new MainActivity.
        PreferenceHelper.clearTempUserInfo();
        final MainActivity bob = login("bob@example.com", "bob-pass2");
        select(bob, 5);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Bob has no orders. The empty view becomes visible while the list still gets an
                // adapter, with zero rows.
                return bob.findViewById(R.id.purchase_empty_view).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, ((ListView) bob.findViewById(R.id.purchase_list)).getAdapter().getCount());
    }

    @Test
    public void shareCopiesMailsThroughChooserAndPostsToTwitterAndFacebook() throws Exception {
        MainActivity main = login("bob@example.com", "bob-pass2");
        select(main, 8);

        // Copy closes the dialog, puts the share text on the clipboard and confirms with a toast.
        Dialog dialog = share(main, R.id.share_copy);
        assertFalse(dialog.isShowing());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(main.getString(R.string.clipboard_share_text), clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(main.getString(R.string.text_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        share(main, R.id.share_email);
        // Email goes through a chooser that wraps a SENDTO intent with a bare mailto: Uri and the
        // share message as text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(main.getString(R.string.email_share_message), mail.getStringExtra(Intent.EXTRA_TEXT));

        for (int network : new int[]{R.id.share_twitter, R.id.share_facebook}) {
            // Posting is asynchronous. The toast count noted before each tap makes sure the wait
            // sees this network's toast, not the previous one's.
            final int toasts = ShadowToast.shownToastCount();
            final Dialog posting = share(main, network);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !posting.isShowing() && ShadowToast.shownToastCount() > toasts;
                }
            });
            assertEquals(main.getString(R.string.shared_successful), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aboutShowsVersionAndFeedbackFromStudyScreenIsSent() throws Exception {
        final MainActivity main = login("bob@example.com", "bob-pass2");
        select(main, 7);
        // The version line is the about_version format filled with "1.0".
        assertEquals(main.getString(R.string.about_version, "1.0"),
                ((TextView) main.findViewById(R.id.about_version)).getText().toString());

        // The study screen is opened in list view. Its feedback button is polled for, since
        // findViewById returns null until the screen has built it.
        PreferenceHelper.setBookViewType("view_list");
        select(main, 0);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.btn_study_feedback) != null;
            }
        });
        // Offline, feedback is refused with the online-only dialog. Back online, the same tap
        // starts FeedbackActivity.
        setOnline(false);
        main.findViewById(R.id.btn_study_feedback).performClick();
        assertEquals(main.getString(R.string.error_available_online_only), dialogMessage());
        setOnline(true);
        main.findViewById(R.id.btn_study_feedback).performClick();
        final FeedbackActivity feedback = next(main, FeedbackActivity.class);
        type(feedback, R.id.feedback_text, "More books on history, please.");
        ((Spinner) feedback.findViewById(R.id.feedback_type)).setSelection(1);
        feedback.findViewById(R.id.feedback_send).performClick();
        // The activity finishes once the feedback is sent, and a feedback_sent toast follows.
        waitUntil(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gcmRegistersTokenAndPushesPostNotificationsAndRefreshBadges() throws Exception {
        final MainActivity main = login("alice@example.com", "alice-pass1");
        // Registration is taken as done once MainActivity logs the message "true" under its tag.
        // Only then is the stored registration id checked.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
                    if ("true".equals(item.msg)) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertTrue(PreferenceHelper.getGcmRegId().length() > 0);
        final String alice = PreferenceHelper.getAccessToken();
        // The badge first settles on the server's unread count. A missing badge prints as "null"
        // and is read as "0", so an empty inbox also matches.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return String.valueOf(count(api("GET", "/messages/inbox.json?auth_token=" + alice, null),
                        "\"read\":false")).equals(String.valueOf(drawerBadge(main, 3)).replace("null", "0"));
            }
        });
        api("POST", "/messages.json?auth_token=" + token("bob@example.com", "bob-pass2"),
                "message[recipient_ids][]=1&message[subject]=Notes&message[text]=See chapter 2");
        // The expected count is taken after Bob's new message and before any push is handled. The
        // badge can reach it only through a refresh.
        final String messages = String.valueOf(count(api("GET", "/messages/inbox.json?auth_token=" + alice, null),
                "\"read\":false"));

        // Each row holds a notification type, the activity its notification must open, and the
        // group id sent. Two group rows with different ids check that the id travels through.
        String[][] pushes = {{"new_message", MessagesActivity.class.getName(), "1"},
                {"new_group_member", UserGroupDetailsActivity.class.getName(), "1"},
                {"new_group_member", UserGroupDetailsActivity.class.getName(), "2"},
                {"new_survey", MainActivity.class.getName(), "1"}};
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String[] push : pushes) {
            // A GCM receive broadcast for this package, with the type also used as the message
            // text.
            app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(main.getPackageName())
                    .putExtra("notification_type", push[0]).putExtra("group_id", push[2])
                    .putExtra("title", "StudySpace").putExtra("message", push[0]));
            idle();
            // Robolectric only records the service start, so the recorded GcmIntentService intent
            // is built and handled here.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            // The message extra equals the type, so the big text must equal it too.
            assertEquals(push[0], shadowOf(notification).getBigText().toString());
            // The content intent's saved Intent is the screen the notification opens. The group_id
            // sent as a string must arrive there as an int extra.
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(push[1], opens.getComponent().getClassName());
            if (push[0].equals("new_group_member")) {
                assertEquals(Integer.parseInt(push[2]), opens.getIntExtra("group_id", 0));
            }
        }
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.equals(drawerBadge(main, 3));
            }
        });
    }

    // ------------------------------------------------------------ helpers

    /**
     * The device's media store: Android asks it to scan a camera's output file when the picker starts, and hands
     * the camera the Uri it answers with; this one answers with the file's own.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Answers any call with a Bundle holding a file Uri for the path in arg under
         * EXTRA_STREAM. The remaining overrides return null or 0.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so the registered authority accepts
            // calls.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The value of the first "key":"value" pair with this key in a JSON text. */
    static String field(String json, String key) throws Exception {
        // Matches only quoted string values, and the first match wins; numbers, null and objects
        // never match. Escaped slashes are undone, so "\/files\/a.png" comes back as
        // "/files/a.png".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + key + "\":\"([^\"]*)\"").matcher(json);
        // A missing key fails the test, with the key and the whole JSON in the message.
        assertTrue(key + " in " + json, m.find());
        return m.group(1).replace("\\/", "/");
    }

    /**
     * Counts occurrences of part, resuming one past each hit so overlaps count: count("aaa", "aa")
     * is 2. The tests apply it to raw JSON, e.g. the "read":false entries of an inbox.
     */
    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** Opens the drawer, picks the entry and lets the drawer close. */
    static void select(MainActivity main, int position) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer opens and closes without animation, so no animation frames must run. getView
        // builds a fresh row to pass as the clicked view.
        drawer.openDrawer(GravityCompat.START, false);
        ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        drawer.closeDrawer(GravityCompat.START, false);
        // Idling runs the fragment change and anything the click posted before the caller inspects
        // the screen.
        idle();
    }

    static Fragment screen(MainActivity main) {
        // The screen shown is whatever fragment currently sits in the container.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String countryCode(MainActivity main, int position) {
        // Maps a spinner display name back to an ISO code by comparing Locale display names in the
        // default locale. It returns null when no country's name matches.
        String name = (String) ((Spinner) main.findViewById(R.id.user_countries)).getItemAtPosition(position);
        for (String code : java.util.Locale.getISOCountries()) {
            if (new java.util.Locale("", code).getDisplayCountry().equals(name)) {
                return code;
            }
        }
        return null;
    }

    /** Picks the avatar menu's entry; the picker the profile started. */
    private static Intent pickPhoto(MainActivity main, int item) throws Exception {
        // popupMenu is read from the current profile fragment by reflection; setAccessible lets a
        // non-public field be read.
        Field popup = UserProfileFragment.class.getDeclaredField("popupMenu");
        popup.setAccessible(true);
        ((PopupMenu) popup.get(screen(main))).getMenu().performIdentifierAction(item, 0);
        // The picker is started for a result, so the test later answers through receiveResult with
        // the same intent.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static void save(final MainActivity main) {
        // Notes the toast count first, so an older profile_updated toast cannot end the wait.
        final int toasts = ShadowToast.shownToastCount();
        shadowOf(main).clickMenuItem(R.id.accept_changes);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts
                        && main.getString(R.string.profile_updated).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static String profile() throws Exception {
        // Fetches the stored profile as JSON using the session's user id and token.
        return api("GET", "/users/" + PreferenceHelper.getUserId() + ".json?auth_token="
                + PreferenceHelper.getAccessToken(), null);
    }

    /** Opens the share dialog from the share screen and taps the given action. */
    private static Dialog share(MainActivity main, int action) {
        // The dialog must be showing before the action is tapped. It is returned so callers can
        // check it closed.
        main.findViewById(R.id.share_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(action).performClick();
        idle();
        return dialog;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
