/*
 * End-to-end Robolectric tests of groups and organizations, together with the static helpers the
 * other group tests import. The helpers reach views as a user would: openMyGroups opens the drawer
 * entry and polls the pager's two ListFragments (page 0 organizations, page 1 groups), row and
 * tapRow find a list row by the Group or GroupUser name behind it, menu digs the Toolbar out of
 * the window to read and fire action items, and pressDialog and card act on the last AlertDialog
 * Robolectric recorded. Group data loads asynchronously, so opened screens are passed through
 * waitForDetails before use. Tests chain these: log in, open My groups, open details, act, then
 * check what is shown or stored.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Spinner;

import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.objects.Group;
import com.melnetix.android.studyspace.objects.GroupDetailsCollection;
import com.melnetix.android.studyspace.objects.GroupUser;
import com.melnetix.android.studyspace.screens.activities.InviteUserActivity;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.NewGroupActivity;
import com.melnetix.android.studyspace.screens.activities.NewMessageActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.screens.fragments.UserGroupsFragment;
import com.melnetix.android.studyspace.widgets.adapters.GroupsPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Groups and organizations from the app's start: My groups, group and organization details, and creating one.
 * The static helpers are shared by the other Groups*Test classes.
 */
public class GroupsTest extends AppTestCase {

    // ------------------------------------------------------------------ helpers

    /** Opens "My groups" from the drawer and waits until the groups tab lists the named groups. */
    static UserGroupsFragment openMyGroups(MainActivity main, String... groups) {
        openDrawerItem(main, 2);
        // The drawer swaps My groups into the main container, where the fragment is looked up by
        // container id.
        UserGroupsFragment myGroups = (UserGroupsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        for (String name : groups) {
            // Each name is waited for in turn; the view null check comes first because
            // ListFragment.getListView throws while the page has no view.
            waitUntil(() -> page(myGroups, 1).getView() != null && listed(page(myGroups, 1).getListView(), name));
        }
        // The organizations page is waited for as well, even with no names given, so callers can
        // read either tab at once.
        waitUntil(() -> page(myGroups, 0).getView() != null);
        return myGroups;
    }

    /** Waits until the organizations tab of My groups lists this one. */
    static void waitForOrganization(UserGroupsFragment myGroups, String name) {
        waitUntil(() -> listed(page(myGroups, 0).getListView(), name));
    }

    /** Page 0 (organizations) or 1 (groups) of My groups. */
    static ListFragment page(Fragment myGroups, int position) {
        // The page fragment is taken from the pager's adapter, so the cast holds only while
        // GroupsPagerAdapter backs the pager.
        return (ListFragment) ((GroupsPagerAdapter) ((ViewPager) myGroups.getView().findViewById(R.id.groups_viewpager))
                .getAdapter()).getItem(position);
    }

    /** The row of the list whose item, a Group or a GroupUser, has this name; -1 if none. */
    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows of neither type never match, including the null title row of pending groups,
            // since instanceof is false for null; with duplicate names the first row wins.
            if (item instanceof Group && name.equals(((Group) item).getName())
                    || item instanceof GroupUser && name.equals(((GroupUser) item).getUserName())) {
                return i;
            }
        }
        return -1;
    }

    static boolean listed(ListView list, String name) {
        return row(list, name) >= 0;
    }

    /** Taps the row with this name, once it is listed. */
    static void tapRow(ListView list, String name) {
        waitUntil(() -> listed(list, name));
        int i = row(list, name);
        // The adapter builds the row view instead of taking it from the screen, so a row off
        // screen can still be tapped; position and id are both i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Opens the details of a group or organization row of My groups. */
    static UserGroupDetailsActivity openFromMyGroups(MainActivity main, UserGroupsFragment myGroups, int tab, String name) {
        tapRow(page(myGroups, tab).getListView(), name);
        // The tap starts the details activity, which is then waited on until its content shows.
        return waitForDetails(next(main, UserGroupDetailsActivity.class));
    }

    /** Waits until the details screen shows its content. */
    static UserGroupDetailsActivity waitForDetails(UserGroupDetailsActivity details) {
        View group = details.findViewById(R.id.group_content_layout);
        // Only group screens have group_content_layout, so organization screens fall back to their
        // own layout; ready means content shown and the loading layout hidden.
        View content = group != null ? group : details.findViewById(R.id.organization_content_layout);
        waitUntil(() -> shown(content) && !shown(details.findViewById(R.id.loading_linear_layout)));
        return details;
    }

    static boolean shown(View view) {
        // Null counts as not shown, so a view a layout does not have asserts as hidden.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The action bar's menu, as the user sees it. */
    static Menu menu(Activity activity) {
        // Takes the first Toolbar in the window's view tree; a screen without one throws
        // NullPointerException here.
        return find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
    }

    /** The first view of this type in the tree, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search, the view itself before its children, children in order, so the first
        // match is the topmost.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean menuShows(Activity activity, int id) {
        // Menu.findItem returns null for an id the menu lacks, so this throws rather than
        // returning false.
        return menu(activity).findItem(id).isVisible();
    }

    /** Picks a visible item of the action bar's menu. */
    static void pickMenu(Activity activity, int id) {
        // Asserting visibility first keeps tests from firing an action a user could not reach;
        // performIdentifierAction runs the item's handler.
        assertTrue("menu item not shown", menuShows(activity, id));
        menu(activity).performIdentifierAction(id, 0);
    }

    /** Presses a button of the dialog shown last. */
    static void pressDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The button of the last dialog is clicked and idle follows, so its effects are in place
        // before the caller checks.
        dialog.getButton(which).performClick();
        idle();
    }

    /** Picks a picture from the gallery, through the form's avatar popup menu. */
    static void pickPicture(NewGroupActivity form) throws Exception {
        form.findViewById(R.id.iv_group_avatar).performClick();
        idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(form.getWindowManager())).getViews();
        // The avatar's popup is the window added last; position 1 of its list is the gallery
        // choice, which starts an activity for a result.
        find(windows.get(windows.size() - 1), ListView.class).performItemClick(null, 1, 1);
        File picked = File.createTempFile("owl", ".png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        // The gallery's answer is faked with a three-byte temporary file, handed back to the
        // activity the form started.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
    }

    /** Saves the form and hands its result back to the screen that opened it. */
    static void saveForm(Activity form, Activity from) {
        pickMenu(form, R.id.accept_edit_group);
        // Saving finishes the form; the opener then gets RESULT_OK with no data for the activity
        // it started, which Robolectric does not deliver by itself.
        waitUntil(form::isFinishing);
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    /** Logs out through the drawer and logs in as another user. */
    static MainActivity switchUser(MainActivity main, String email, String password) throws Exception {
        openDrawerItem(main, 9);
        // Drawer entry 9 logs out after confirmation; the returned main screen replaces the old
        // one, which callers must stop using.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        return login(email, password);
    }

    /** The card dialog shown last, after tapping a person. */
    static AlertDialog card() {
        AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
        // Asserting the card is showing makes a call after it was dismissed fail.
        assertTrue(card.isShowing());
        return card;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void myGroupsListsPendingGroupsUnderTheirTitleAndOffersSearchWhenEmpty() throws Exception {
        MainActivity main = login("carol@example.com", "carol-pass3");
        UserGroupsFragment myGroups = openMyGroups(main, "Tuesday Study Circle");
        // This user has no organizations, so the organizations page shows its search prompt.
        waitUntil(() -> shown(page(myGroups, 0).getView().findViewById(R.id.ll_search_group_container)));

        ListView groups = page(myGroups, 1).getListView();
        // With only a pending group, the list is the null title row followed by that group, so 2
        // rows.
        assertEquals(2, groups.getAdapter().getCount());
        assertNull(groups.getAdapter().getItem(0));
        assertEquals("Tuesday Study Circle", ((Group) groups.getAdapter().getItem(1)).getName());
        // A list with rows hides the search prompt.
        assertFalse(shown(page(myGroups, 1).getView().findViewById(R.id.ll_search_group_container)));
        // The organizations page's view made again, as on a return to it, keeps its spinner hidden.
        Fragment orgs = page(myGroups, 0);
        remakeView(orgs);
        // Remaking the organizations page's view must not bring back its loading spinner.
        assertFalse(shown(orgs.getView().findViewById(R.id.loading_progressBar)));

        assertEquals(0, page(myGroups, 0).getListView().getAdapter().getCount());
        View search = page(myGroups, 0).getView().findViewById(R.id.ll_search_group_container);
        assertTrue(shown(search));
        search.findViewById(R.id.btn_search_groups).performClick();
        // The search button switches the main screen, which shows as the drawer label at
        // SCREEN_SEARCH in the action bar title.
        assertEquals(main.getResources().getStringArray(R.array.menu_drawer_list)[MainActivity.SCREEN_SEARCH],
                main.getSupportActionBar().getTitle());
    }

    @Test
    public void groupDetailsShowMembersLeadersRequestsAndOrganizationAndAMembersCardStartsAMessage() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        UserGroupsFragment myGroups = openMyGroups(main, "Tuesday Study Circle");
        waitForOrganization(myGroups, "Riverside Learning Center");
        tapRow(page(myGroups, 1).getListView(), "Tuesday Study Circle");
        // The activity is built by hand from the started intent, so the test keeps its controller
        // and can run it to destroy further down.
        ActivityController<UserGroupDetailsActivity> screen = Robolectric.buildActivity(UserGroupDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        UserGroupDetailsActivity details = waitForDetails(screen.get());

        assertEquals("Tuesday Study Circle", ((TextView) details.findViewById(R.id.tv_group_detail_title)).getText().toString());
        ListView leaders = (ListView) details.findViewById(R.id.lv_group_details_leaders);
        ListView members = (ListView) details.findViewById(R.id.lv_group_details_members);
        ListView requests = (ListView) details.findViewById(R.id.lv_group_details_unapproved_members);
        assertEquals(1, leaders.getAdapter().getCount());
        assertTrue(listed(leaders, "Alice Reader"));
        // Two members: the leader is counted among them as well.
        assertEquals(2, members.getAdapter().getCount());
        assertTrue(listed(members, "Bob Student"));
        assertTrue(shown(details.findViewById(R.id.unapproved_users_ll)));
        assertEquals(1, requests.getAdapter().getCount());
        assertTrue(listed(requests, "Carol Newcomer"));
        // The group's organization appears as an item on its screen.
        assertTrue(shown(details.findViewById(R.id.group_item_layout)));
        assertEquals("Riverside Learning Center", ((TextView) details.findViewById(R.id.tv_group_title)).getText().toString());
        // Everyone is new on the first visit.
        assertEquals(R.drawable.new_member_selector,
                shadowOf(members.getAdapter().getView(1, null, members).getBackground()).getCreatedFromResId());

        // Bob's card offers a message, which starts a new message to him.
        tapRow(members, "Bob Student");
        View send = card().findViewById(R.id.btn_user_info_send_message);
        assertTrue(shown(send) && shown(card().findViewById(R.id.second_user_dialog_buttons_layout)));
        send.performClick();
        NewMessageActivity message = next(details, NewMessageActivity.class);
        // The card sends the member's user id and the name split over two lines in the new
        // message's extras.
        assertEquals(2, message.getIntent().getIntExtra("message_receiver", 0));
        assertEquals("Bob\nStudent", message.getIntent().getStringExtra("message_username"));

        // Once the screen is left, nobody is new any more.
        screen.pause().stop().destroy();
        GroupDetailsCollection stored = GroupsRulesTest.fromDb(cb -> DatabaseHelper.getInstance(main).getGroupDetailsById(1, cb));
        assertEquals("[Alice Reader, Bob Student]", GroupsRulesTest.names(stored.getMembers()).toString());
    }

    @Test
    public void newGroupAndOrganizationListMissingFieldsThenOpenTheirDetails() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        openMyGroups(main, "Tuesday Study Circle");
        pickMenu(main, R.id.new_group);
        NewGroupActivity form = next(main, NewGroupActivity.class);
        // From the groups tab the form defaults to a group, with the organization fields hidden.
        assertTrue(((RadioButton) form.findViewById(R.id.rb_new_group)).isChecked());
        assertFalse(shown(form.findViewById(R.id.organization_layout)));

        type(form, R.id.et_group_name, "Night Owls");
        pickMenu(form, R.id.accept_edit_group);
        // Saving with only a name lists every missing field in one dialog: description and postal
        // code are named, the name is not.
        String missing = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(missing.contains(form.getString(R.string.group_desc_is_invalid)));
        assertTrue(missing.contains(form.getString(R.string.organization_postal_code_is_invalid)));
        assertFalse(missing.contains(form.getString(R.string.group_name_invalid)));
        pressDialog(DialogInterface.BUTTON_POSITIVE);

        type(form, R.id.et_group_description, "Late readers.");
        type(form, R.id.et_organization_postal_code, "62701");
        pickPicture(form);
        pickMenu(form, R.id.accept_edit_group);
        // The form finishes and opens the new group's details itself.
        waitUntil(form::isFinishing);
        UserGroupDetailsActivity group = waitForDetails(next(form, UserGroupDetailsActivity.class));
        assertEquals("Night Owls", ((TextView) group.findViewById(R.id.tv_group_detail_title)).getText().toString());
        int id = group.getIntent().getIntExtra("group_id", 0);
        // The stored picture path lies under the new group's id, showing the picked picture was
        // sent with it.
        assertTrue(GroupsRulesTest.<GroupDetailsCollection>fromDb(cb -> DatabaseHelper.getInstance(main).getGroupDetailsById(id, cb))
                .getInfo().getPicture().startsWith("/uploads/groups/" + id + "/"));
        // The creator is the new group's leader.
        assertTrue(listed((ListView) group.findViewById(R.id.lv_group_details_leaders), "Alice Reader"));

        // An organization, from the organizations tab.
        UserGroupsFragment myGroups = openMyGroups(main, "Night Owls");
        ((TabHost) myGroups.getView().findViewById(R.id.groups_tab_host)).setCurrentTab(0);
        // A picture picked on a form left with Back is not sent with the next one.
        pickMenu(main, R.id.new_group);
        form = next(main, NewGroupActivity.class);
        pickPicture(form);
        form.onBackPressed();
        pickMenu(main, R.id.new_group);
        form = next(main, NewGroupActivity.class);
        // With tab 0 current, the form defaults to an organization.
        assertTrue(((RadioButton) form.findViewById(R.id.rb_new_organization)).isChecked());
        type(form, R.id.et_group_name, "Hilltop Academy");
        type(form, R.id.et_group_email, "office@hilltop.example");
        type(form, R.id.et_group_website, "https://hilltop.example");
        type(form, R.id.et_organization_phone, "555-0300");
        type(form, R.id.et_organization_address, "1 Hill Road");
        type(form, R.id.et_organization_city, "Hilltop");
        type(form, R.id.et_organization_state_province, "CA");
        type(form, R.id.et_organization_postal_code, "90001");
        pickMenu(form, R.id.accept_edit_group);
        missing = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The subdomain is the field still missing, while the e-mail given passes.
        assertTrue(missing.contains(form.getString(R.string.subdomain_name_invalid)));
        assertFalse(missing.contains(form.getString(R.string.email_invalid)));
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        type(form, R.id.et_subdomain_name, "hilltop");
        pickMenu(form, R.id.accept_edit_group);
        waitUntil(form::isFinishing);
        UserGroupDetailsActivity org = waitForDetails(next(form, UserGroupDetailsActivity.class));
        // The saved organization opens its own details, with title, website and its creator as
        // admin.
        assertEquals("Hilltop Academy", ((TextView) org.findViewById(R.id.tv_organization_title)).getText().toString());
        assertEquals("https://hilltop.example", ((TextView) org.findViewById(R.id.tv_org_website)).getText().toString());
        assertTrue(listed((ListView) org.findViewById(R.id.lv_org_admins), "Alice Reader"));
        // An empty avatar extra shows the picture from the form left with Back was dropped.
        assertEquals("", org.getIntent().getStringExtra("org_avatar_url"));
    }

    @Test
    public void organizationAdminSeesAdminsAndGroupsEditsItCreatesAGroupInsideAndInvites() throws Exception {
        MainActivity main = login("alice@example.com", "alice-pass1");
        // The organization of a group, opened from the group's screen.
        UserGroupsFragment myGroups = openMyGroups(main, "Tuesday Study Circle");
        waitForOrganization(myGroups, "Riverside Learning Center");
        UserGroupDetailsActivity group = openFromMyGroups(main, myGroups, 1, "Tuesday Study Circle");
        assertTrue(shown(group.findViewById(R.id.group_item_layout)));
        // The organization item on a group screen opens that organization's details.
        group.findViewById(R.id.group_item).performClick();
        UserGroupDetailsActivity org = waitForDetails(next(group, UserGroupDetailsActivity.class));
        assertTrue(listed((ListView) org.findViewById(R.id.lv_org_admins), "Alice Reader"));
        assertTrue(listed((ListView) org.findViewById(R.id.lv_org_groups), "Tuesday Study Circle"));
        assertEquals("info@riverside.example", ((TextView) org.findViewById(R.id.tv_org_email)).getText().toString());
        // Even an admin gets no delete action for the organization.
        assertFalse(menuShows(org, R.id.group_delete));

        // Edit: the form holds the stored e-mail, website and country, and saving keeps them.
        pickMenu(org, R.id.edit_group);
        final NewGroupActivity form = next(org, NewGroupActivity.class);
        // The countries spinner fills asynchronously, so the wait holds until it leaves position 0
        // before checking the stored country.
        waitUntil(() -> ((Spinner) form.findViewById(R.id.organization_countries)).getSelectedItemPosition() > 0);
        assertEquals(new Locale("", "US").getDisplayCountry(),
                ((Spinner) form.findViewById(R.id.organization_countries)).getSelectedItem());
        assertEquals("info@riverside.example", ((EditText) form.findViewById(R.id.et_group_email)).getText().toString());
        assertEquals("https://riverside.example", ((EditText) form.findViewById(R.id.et_group_website)).getText().toString());
        type(form, R.id.et_organization_phone, "555-0123");
        saveForm(form, org);
        final TextView phone = (TextView) org.findViewById(R.id.tv_org_phone);
        // Only the phone changed; the website and e-mail must come back unchanged from the save.
        waitUntil(() -> phone.getText().toString().equals("555-0123"));
        assertEquals("https://riverside.example", ((TextView) org.findViewById(R.id.tv_org_website)).getText().toString());
        assertEquals("info@riverside.example", ((TextView) org.findViewById(R.id.tv_org_email)).getText().toString());

        // Invite someone into the organization: no leader choice there.
        pickMenu(org, R.id.invite);
        InviteUserActivity invite = next(org, InviteUserActivity.class);
        assertFalse(shown(invite.findViewById(R.id.invite_as_leader)));
        type(invite, R.id.invite_email, "dave@example.com");
        invite.findViewById(R.id.invite_send).performClick();
        // Sending finishes the invite screen and reports with a toast.
        waitUntil(invite::isFinishing);
        assertEquals(invite.getString(R.string.invitation_sent), ShadowToast.getTextOfLatestToast());

        // A group inside the organization: the organization screen closes after it.
        pickMenu(org, R.id.new_group);
        final NewGroupActivity groupForm = next(org, NewGroupActivity.class);
        // Inside an organization the group/organization choice is hidden.
        assertFalse(shown(groupForm.findViewById(R.id.radio_group)));
        type(groupForm, R.id.et_group_name, "River Poets");
        type(groupForm, R.id.et_group_description, "Poems by the water.");
        type(groupForm, R.id.et_organization_postal_code, "62702");
        saveForm(groupForm, org);
        // Saving a group inside finishes the organization screen, so it is rebuilt from its own
        // intent to see the new group.
        assertTrue(org.isFinishing());
        UserGroupDetailsActivity again = waitForDetails(
                Robolectric.buildActivity(UserGroupDetailsActivity.class, org.getIntent()).setup().get());
        waitUntil(() -> listed((ListView) again.findViewById(R.id.lv_org_groups), "River Poets"));
    }

    @Test
    public void leaderEditsThenDeletesTheGroupAfterAConfirmation() throws Exception {
        MainActivity main = login("bob@example.com", "bob-pass2");
        UserGroupsFragment myGroups = openMyGroups(main, "Open Readers");
        UserGroupDetailsActivity details = openFromMyGroups(main, myGroups, 1, "Open Readers");
        // As leader the invite action shows, unlike for a plain member.
        assertTrue(menuShows(details, R.id.invite));

        pickMenu(details, R.id.edit_group);
        NewGroupActivity form = next(details, NewGroupActivity.class);
        assertEquals("Open Readers", ((EditText) form.findViewById(R.id.et_group_name)).getText().toString());
        type(form, R.id.et_group_name, "Friday Readers");
        type(form, R.id.et_group_description, "Reading aloud on Fridays.");
        // The postal code is filled because the form requires it for groups too, as the new-group
        // test shows.
        type(form, R.id.et_organization_postal_code, "1010");
        saveForm(form, details);
        final TextView description = (TextView) details.findViewById(R.id.tv_group_detail_description);
        // The screen updates after the server's reply, so the wait is on the new description.
        waitUntil(() -> description.getText().toString().equals("Reading aloud on Fridays."));
        assertEquals("Friday Readers", ((TextView) details.findViewById(R.id.tv_group_detail_title)).getText().toString());
        // Edited again, the form holds the name as it is now.
        pickMenu(details, R.id.edit_group);
        form = next(details, NewGroupActivity.class);
        // The form is filled from the group as it is now, not as it was first loaded.
        assertEquals("Friday Readers", ((EditText) form.findViewById(R.id.et_group_name)).getText().toString());
        form.finish();

        pickMenu(details, R.id.group_delete);
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative button keeps the group and the screen.
        assertFalse(details.isFinishing());
        pickMenu(details, R.id.group_delete);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(details::isFinishing);
        // The confirmed delete finishes the screen and sends the refresh broadcast first.
        assertEquals(UserGroupsFragment.BROADCAST_REFRESH, shadowOf(details.getApplication()).getBroadcastIntents().get(0).getAction());

        UserGroupsFragment after = openMyGroups(main);
        // openMyGroups with no names only waits for the pages; the count then drops to 1 as the
        // deleted group leaves the list.
        waitUntil(() -> page(after, 1).getListView().getAdapter().getCount() == 1);
        assertFalse(listed(page(after, 1).getListView(), "Friday Readers"));
    }
}
