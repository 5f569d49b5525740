/*
 * Shows one group's details and lets the user act on its membership. onCreate copies the arguments
 * bundle into fields, onCreateView inflates the screen and a reusable user-info dialog, and
 * onActivityCreated binds three GroupMembersAdapter instances to field lists before calling
 * getGroupInfo. getGroupInfo starts a network request and a database read, and both feed updateUI.
 * updateUI refills the shared lists in place and replaces groupInfo, which then decides which menu
 * items, dialog buttons, pending-member section and invitation panel are shown. Join, leave, kick,
 * approve, reject, delete and invitation actions each queue a Volley request, and most of them
 * reload the details when the request succeeds.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Group;
import com.melnetix.android.studyspace.objects.GroupDetailsCollection;
import com.melnetix.android.studyspace.objects.GroupUpdateResponse;
import com.melnetix.android.studyspace.objects.GroupUser;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.InviteUserActivity;
import com.melnetix.android.studyspace.screens.activities.NewGroupActivity;
import com.melnetix.android.studyspace.screens.activities.NewMessageActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.widgets.adapters.GroupMembersAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;

import io.vov.vitamio.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment arguments are read through the public key constants below, and openOrganization and
 * editGroup write bundles with the same keys for other screens.
 */
public class GroupDetailFragment extends Fragment implements StudySpaceApiConstants {
    /**
     * Passed as listViewType to showUserInfoDialog. APPROVED_USER is used for taps on the leader
     * and member lists, UNAPPROVED_USER for taps on the pending-request list, and the value
     * decides which dialog buttons appear.
     */
    public static final int APPROVED_USER = 0;
    public static final int UNAPPROVED_USER = 1;
    /**
     * Used as the request code in editGroup and also stored under EDIT_TYPE. onActivityResult
     * reloads the group only for this code and only when the result is RESULT_OK.
     */
    public static final int EDIT_GROUP_REQUEST = 5;
    public static final int EDIT_ORGANIZATION_REQUEST = 6;
    /**
     * Bundle keys. The group keys are read in onCreate, and the organization keys are also written
     * by openOrganization when it starts the organization screen.
     */
    public static final String EDIT_MODE = "edit";
    public static final String EDIT_TYPE = "edit_type";
    public static final String GROUP_AVATAR_KEY = "group_avatar";
    public static final String GROUP_TITLE_KEY = "group_title";
    public static final String GROUP_DESC_KEY = "group_desc";
    public static final String GROUP_MEMBERS_KEY = "group_members";
    public static final String GROUP_ID_KEY = "group_id";
    public static final String ORGANIZATION_MEMBERS_COUNT_KEY = "org_members_count";
    public static final String ORGANIZATION_GROUPS_COUNT_KEY = "org_groups_count";
    public static final String ORGANIZATION_ID_KEY = "org_id";
    public static final String ORGANIZATION_AVATAR_KEY = "org_avatar_url";
    public static final String ORGANIZATION_TITLE_KEY = "org_title";
    public static final String ORGANIZATION_SUBDOMAIN_KEY = "org_subdomain";
    public static final String ORGANIZATION_EMAIL_KEY = "org_email";
    public static final String ORGANIZATION_PHONE_KEY = "org_phone";
    public static final String ORGANIZATION_WEBSITE_KEY = "org_website";
    public static final String ORGANIZATION_ADDRESS1_KEY = "org_address1";
    public static final String ORGANIZATION_ADDRESS2_KEY = "org_address2";
    public static final String ORGANIZATION_CITY_KEY = "org_city";
    public static final String ORGANIZATION_STATE_KEY = "org_state";
    public static final String ORGANIZATION_ZIPCODE_KEY = "org_zipcode";
    public static final String ORGANIZATION_COUNTRY_KEY = "org_country";
    /**
     * Passed as the member-type argument of the GroupMembersAdapter constructor. The leaders
     * adapter gets TYPE_LEADER; the member and pending adapters get TYPE_SIMPLE_MEMBER.
     */
    public static final int TYPE_SIMPLE_MEMBER = 0;
    public static final int TYPE_LEADER = 1;
    public static final int CREATE_GROUP_INSIDE_ORG_REQUEST = 7;
    /**
     * Argument flag that defaults to true when absent. When it is false, getGroupDetails results
     * skip the database write and go straight to updateUI.
     */
    public static final String CAN_UPDATE_DATA_BASE_KEY = "can_update_db";
    /**
     * Argument flag. When it is true and the database write succeeds, the network result is shown
     * directly instead of the group being read back from the database.
     */
    public static final String FROM_INVITE_MESSAGE_KEY = "from_invite_msg";
    private StudySpaceApiProvider studySpaceApiProvider;
    private DatabaseHelper dbHelper;
    private TextView groupTitle;
    private TextView groupDescription;
    private TextView groupMembersCount;
    private ListView membersListView;
    private ListView leadersListView;
    private NetworkImageView groupAvatar;
    private NetworkImageView orgAvatar;
    private TextView orgTitle;
    private TextView orgMembers;
    private TextView orgGroups;
    private String title;
    private String desc;
    private String groupAvatarUrl;
    private String orgAvatarUrl;
    private String orgName;
    private int membersCount;
    private int groupId;
    private GroupMembersAdapter membersAdapter;
    private GroupMembersAdapter leadersAdapter;
    private GroupMembersAdapter unapprovedMembersAdapter;
    private LinearLayout organizationLayout;
    private LinearLayout unapprovedUsersLayout;
    /**
     * The three lists are created once and passed by reference to the adapters in
     * onActivityCreated. updateUI clears and refills them in place and then notifies the adapters,
     * so assigning a new list to any of these fields would leave its adapter showing stale data.
     */
    private List<GroupUser> groupAdminsList = new ArrayList<GroupUser>();
    private List<GroupUser> groupMembersList = new ArrayList<GroupUser>();
    private List<GroupUser> unapprovedMembersList = new ArrayList<GroupUser>();
    /**
     * Stays null until updateUI receives details with info. setMenuContentVisibility and
     * unhighlightNewMembers check it for null; showUserInfoDialog, editGroup and the item-click
     * handler read it directly.
     */
    private Group groupInfo;
    private Utils utils;
    /**
     * Holds the same Bundle object that was passed as arguments. editGroup writes edit keys into
     * it before sending it to NewGroupActivity.
     */
    private Bundle groupData;
    private int orgId;
    private int myId;
    private int orgMembersCount;
    private int orgGroupsCount;
    private boolean fromInviteMessage = false;

    /**
     * These stay null until onCreateOptionsMenu runs. setMenuContentVisibility uses menuJoin being
     * non-null to tell whether the menu exists yet.
     */
    private MenuItem menuJoin;
    private MenuItem menuLeave;
    private MenuItem menuEdit;
    private MenuItem menuDelete;
    private MenuItem menuInvitation;
    private View messageDivider;

    /**
     * Created once in onCreateView and reused for every tapped user. setSelectedUserData fills its
     * views before showUserInfoDialog shows it.
     */
    private AlertDialog userInfo;
    private Button btnSendMessage;
    private LinearLayout phoneLayout;
    private TextView tvUserEmail;
    private LinearLayout userEmailPhoneLayout;
    private TextView tvUserName;
    private NetworkImageView userPicture;
    private Button btnRemove;

    private LinearLayout invitationLl;
    /**
     * Taken from the group's invitation link in updateUI and sent by acceptInvitation and
     * declineInvitation. It stays null if no link has arrived.
     */
    private String ticket;
    private LinearLayout loadingView;
    /**
     * Set to true when a getGroupDetails request is queued and back to false when it answers.
     * While it is true, the edit menu action is ignored and setContentVisibility shows the loading
     * view if there are no leaders yet.
     */
    private boolean isDetailsLoading;
    /**
     * userId and userName describe the user last tapped in a list. They are set by
     * setSelectedUserData and read by sendMessage, confirmDeletion, approveUserRequest and
     * rejectUserRequest.
     */
    private int userId;
    private String userName;
    private String userEmail;
    private String userPhone;
    private String userPicUrl;
    private LinearLayout groupContent;
    /**
     * canUpdateDataBase starts as true so that network details are written to the database unless
     * the arguments turn that off.
     */
    private boolean isIamLeader;
    private boolean canUpdateDataBase = true;

    private View secondDialogDivider;
    private LinearLayout dialogButtonsLayout;

    private ListView unapprovedMembersListView;
    private LinearLayout secondBtnLayout;

    /**
     * Calls setHasOptionsMenu so the framework will call onCreateOptionsMenu and
     * onOptionsItemSelected on this fragment.
     */
    public static GroupDetailFragment newInstance(Bundle data){
        GroupDetailFragment groupDetailFragment = new GroupDetailFragment();
        groupDetailFragment.setArguments(data);
        groupDetailFragment.setHasOptionsMenu(true);
        return groupDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        utils = new Utils();
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        dbHelper = DatabaseHelper.getInstance(getActivity());
        Bundle data = getArguments();
        // Integer.valueOf throws NumberFormatException unless the stored user id is a numeric
        // string. The parsed id is compared with list user ids to treat the current user
        // differently in the dialog.
        myId = Integer.valueOf(PreferenceHelper.getUserId());

        // Without arguments, every field keeps its default value (0, null, or the initial
        // booleans), and groupData stays null.
        if (data != null){
            groupData = data;
            groupId = data.getInt(GROUP_ID_KEY);
            title = data.getString(GROUP_TITLE_KEY);
            desc = data.getString(GROUP_DESC_KEY);
            // The avatar argument is a relative path, so it is prefixed with the server host here.
            // updateUI later builds the URL the same way from groupInfo.getPicture().
            groupAvatarUrl = "https://learning.example" + data.getString(GROUP_AVATAR_KEY);
            membersCount = data.getInt(GROUP_MEMBERS_KEY);
            orgId = data.getInt(ORGANIZATION_ID_KEY);
            orgAvatarUrl = data.getString(ORGANIZATION_AVATAR_KEY);
            orgName = data.getString(ORGANIZATION_TITLE_KEY);
            orgMembersCount = data.getInt(ORGANIZATION_MEMBERS_COUNT_KEY);
            orgGroupsCount = data.getInt(ORGANIZATION_GROUPS_COUNT_KEY);
            // Both flags have explicit defaults, so a missing key gives true for database updates
            // and false for invite-message mode.
            canUpdateDataBase = data.getBoolean(CAN_UPDATE_DATA_BASE_KEY, true);
            fromInviteMessage = data.getBoolean(FROM_INVITE_MESSAGE_KEY, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The group layout and the dialog layout are inflated separately. Dialog views are looked
        // up in dialogContent, and everything else is looked up in rootView.
        View rootView = inflater.inflate(R.layout.fragment_group_detail, container, false);


        invitationLl = (LinearLayout) rootView.findViewById(R.id.invitation_container);
        Button btnAcceptInv = (Button) rootView.findViewById(R.id.btn_inv_acc);
        Button btnDeclineInv = (Button) rootView.findViewById(R.id.btn_inv_dec);
        loadingView = (LinearLayout) rootView.findViewById(R.id.loading_linear_layout);
        groupContent = (LinearLayout) rootView.findViewById(R.id.group_content_layout);

        groupAvatar = (NetworkImageView) rootView.findViewById(R.id.group_detail_avatar);
        groupAvatar.setDefaultImageResId(R.drawable.ic_group);
        groupAvatar.setErrorImageResId(R.drawable.ic_group);
        groupAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        groupTitle = (TextView) rootView.findViewById(R.id.tv_group_detail_title);
        groupMembersCount = (TextView) rootView.findViewById(R.id.tv_group_detail_members_count);
        groupDescription = (TextView) rootView.findViewById(R.id.tv_group_detail_description);
        membersListView = (ListView) rootView.findViewById(R.id.lv_group_details_members);

        orgAvatar = (NetworkImageView) rootView.findViewById(R.id.group_list_avatar);
        orgAvatar.setDefaultImageResId(R.drawable.ic_organization);
        orgAvatar.setErrorImageResId(R.drawable.ic_organization);
        orgTitle = (TextView) rootView.findViewById(R.id.tv_group_title);
        orgGroups = (TextView) rootView.findViewById(R.id.tv_group_members);
        orgMembers = (TextView) rootView.findViewById(R.id.tv_group_admins);
        leadersListView = (ListView) rootView.findViewById(R.id.lv_group_details_leaders);
        organizationLayout = (LinearLayout) rootView.findViewById(R.id.group_item_layout);

        unapprovedUsersLayout = (LinearLayout) rootView.findViewById(R.id.unapproved_users_ll);

        // Inflated with attachToRoot false so it stays detached from the fragment's view tree.
        // userInfo then adopts it as its content view.
        View dialogContent = inflater.inflate(R.layout.user_info_dialog_layout, container, false);

        messageDivider = dialogContent.findViewById(R.id.message_divider);
        btnSendMessage = (Button) dialogContent.findViewById(R.id.btn_user_info_send_message);
        phoneLayout = (LinearLayout) dialogContent.findViewById(R.id.user_phone_layout);
        tvUserEmail = (TextView) dialogContent.findViewById(R.id.tv_group_user_info_email);
        userEmailPhoneLayout = (LinearLayout) dialogContent.findViewById(R.id.user_info_layout);
        tvUserName = (TextView) dialogContent.findViewById(R.id.tv_group_user_info_name);
        TextView tvUserPhone = (TextView) dialogContent.findViewById(R.id.tv_group_user_info_phone);
        userPicture = (NetworkImageView) dialogContent.findViewById(R.id.iv_group_user_info);
        userPicture.setDefaultImageResId(R.drawable.ic_member);
        userPicture.setErrorImageResId(R.drawable.ic_member);
        Button btnAdd = (Button) dialogContent.findViewById(R.id.btn_user_info_add_to_group);
        Button btnDecline = (Button) dialogContent.findViewById(R.id.btn_user_info_decline);
        btnRemove = (Button) dialogContent.findViewById(R.id.btn_user_info_remove_from_group);

        dialogButtonsLayout = (LinearLayout) dialogContent.findViewById(R.id.user_info_two_buttons_ll);
        secondDialogDivider = dialogContent.findViewById(R.id.user_dialog_divider);
        secondBtnLayout = (LinearLayout) dialogContent.findViewById(R.id.second_user_dialog_buttons_layout);
        unapprovedMembersListView = (ListView) rootView.findViewById(R.id.lv_group_details_unapproved_members);

        // A single dialog is built for the fragment's view lifetime. The zero spacing in setView
        // removes the dialog's default padding around the custom layout.
        userInfo = new AlertDialog.Builder(getActivity()).create();
        userInfo.setView(dialogContent, 0, 0, 0, 0);
        userInfo.setCanceledOnTouchOutside(true);

        // All three lists share one listener, which tells them apart by the AdapterView id.
        leadersListView.setOnItemClickListener(onItemClickListener);
        membersListView.setOnItemClickListener(onItemClickListener);
        unapprovedMembersListView.setOnItemClickListener(onItemClickListener);
        RelativeLayout orgItem = (RelativeLayout)rootView.findViewById(R.id.group_item);
        // Gives the organization row pressed-state feedback. A tap on it goes through
        // clickListener to openOrganization.
        orgItem.setBackgroundResource(R.drawable.group_item_selector);
        orgItem.setOnClickListener(clickListener);
        orgItem.setClickable(true);
        // The dialog buttons and the invitation buttons share clickListener, which dispatches on
        // the view id.
        btnAdd.setOnClickListener(clickListener);
        btnRemove.setOnClickListener(clickListener);
        btnDecline.setOnClickListener(clickListener);
        btnSendMessage.setOnClickListener(clickListener);
        btnAcceptInv.setOnClickListener(clickListener);
        btnDeclineInv.setOnClickListener(clickListener);
        // Both panels start hidden. updateUI later shows the invitation panel only when the group
        // has an invitation link.
        invitationLl.setVisibility(View.GONE);
        userEmailPhoneLayout.setVisibility(View.GONE);

        return rootView;
    }

    private void setInvitationButtonsVisibility(boolean visibility) {
        invitationLl.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapters must exist before getGroupInfo runs, because updateUI calls
        // notifyDataSetChanged on all three.
        membersAdapter = new GroupMembersAdapter(getActivity(), TYPE_SIMPLE_MEMBER, UserGroupsFragment.TYPE_GROUP, groupMembersList);
        leadersAdapter = new GroupMembersAdapter(getActivity(), TYPE_LEADER, UserGroupsFragment.TYPE_GROUP, groupAdminsList);
        unapprovedMembersAdapter = new GroupMembersAdapter(getActivity(), TYPE_SIMPLE_MEMBER, UserGroupsFragment.TYPE_GROUP, unapprovedMembersList);
        unapprovedMembersListView.setAdapter(unapprovedMembersAdapter);
        leadersListView.setAdapter(leadersAdapter);
        membersListView.setAdapter(membersAdapter);
        // Shows the values passed in the arguments at once. updateUI replaces the title,
        // description, avatar and count when details arrive.
        groupAvatar.setImageUrl(groupAvatarUrl, StudyspaceApp.getImageLoader());
        groupTitle.setText(title);
        groupDescription.setText(desc);
        // This first count comes from the arguments. updateUI replaces it with the size of the
        // members list, which excludes leaders.
        groupMembersCount.setText(String.valueOf(membersCount) + " " + getString(R.string.group_members_count));

        // An empty or null organization name is taken to mean the group has no organization, so
        // the organization row is hidden.
        if (!TextUtils.isEmpty(orgName)) {
            orgTitle.setText(orgName);
            // An organization avatar that already starts with "http" is used as it is; otherwise
            // it is treated as a relative path and the host is prepended. A null avatar with a
            // non-empty name would throw here.
            String path = orgAvatarUrl.startsWith("http") ? orgAvatarUrl : "https://learning.example" + orgAvatarUrl;
            orgAvatar.setImageUrl(path, StudyspaceApp.getImageLoader());
            orgGroups.setText(String.valueOf(orgGroupsCount));
            orgMembers.setText(String.valueOf(orgMembersCount));
        } else {
            organizationLayout.setVisibility(View.GONE);
        }
        // Starts loading only after the adapters and the initial views are set up.
        getGroupInfo();
    }

    /**
     * An empty leaders list is read as "details not shown yet". For example, after a failed
     * request with no cached data, isDetailsLoading is false, so both the content and the loading
     * view are hidden.
     */
    private void setContentVisibility() {
        if (groupAdminsList.size() == 0) {
            groupContent.setVisibility(View.GONE);
            loadingView.setVisibility(isDetailsLoading ? View.VISIBLE : View.GONE);
        } else {
            groupContent.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the shared group menu, hides the new-group action, and then sets the other
        // items from groupInfo if it is already loaded.
        inflater.inflate(R.menu.group_details_menu, menu);

        menuJoin = menu.findItem(R.id.group_join);
        menuLeave = menu.findItem(R.id.group_leave);
        menuEdit = menu.findItem(R.id.edit_group);
        menuDelete = menu.findItem(R.id.group_delete);
        menuInvitation = menu.findItem(R.id.invite);
        menu.findItem(R.id.new_group).setVisible(false);
        setMenuContentVisibility();
    }

    /**
     * The menu and groupInfo can become ready in either order, and both onCreateOptionsMenu and
     * updateUI call this method, so the later of the two applies the visibility. Join and leave
     * are mutually exclusive on isCanJoin; edit, delete and invite are shown only to leaders.
     */
    private void setMenuContentVisibility() {
        if (menuJoin != null && groupInfo != null) {
            menuJoin.setVisible(groupInfo.isCanJoin());
            menuLeave.setVisible(!groupInfo.isCanJoin());
            menuEdit.setVisible(groupInfo.isIamLeader());
            menuDelete.setVisible(groupInfo.isIamLeader());
            menuInvitation.setVisible(groupInfo.isIamLeader());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.group_join:
                joinGroup();
                break;
            case R.id.group_leave:
                confirmLeaveGroup();
                break;
            // Edit is ignored while a details request is in flight, so NewGroupActivity is not
            // opened with details that are about to change.
            case R.id.edit_group:
                if (!isDetailsLoading) {
                    editGroup();
                }
                break;
            case R.id.group_delete:
                confirmDeletionGroup();
                break;
            case R.id.invite:
                inviteUser();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Passes the group id as "source_id" and sets "invitation_type" to true so InviteUserActivity
     * knows what to invite to. This works only when online.
     */
    private void inviteUser() {
        if (utils.isOnline(getActivity())) {
            Intent intent = new Intent(getActivity(), InviteUserActivity.class);
            intent.putExtra("invitation_type", true);
            intent.putExtra("source_id", groupId);
            startActivity(intent);
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Only the positive button calls leaveGroup. The neutral button has no listener and just
     * closes the dialog.
     */
    private void confirmLeaveGroup() {
        if (utils.isOnline(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.confirm_leave_the_group))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            leaveGroup();
                        }
                    })
                    .setNeutralButton(R.string.btn_cancel, null);
            builder.create().show();

        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }

    }

    /**
     * There is no online check here; confirmLeaveGroup checks before calling. The details are
     * reloaded only when the response includes group info.
     */
    private void leaveGroup() {
        FlurryAgent.logEvent("Group - leave group");
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.leaveGroup(groupId, new Response.Listener<GroupDetailsCollection>() {
            @Override
            public void onResponse(GroupDetailsCollection result) {
                if (result.getInfo() != null) {
                    if (isAdded()) {
                        getGroupInfo();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A relogin is attempted only when the server actually responded. Errors without a
                // network response are only logged.
                Log.e("leaveGroup(): ", error.toString());
                if (isAdded()) {
                    if (error.networkResponse != null) {
                        Utils.relogin(getActivity(), error);
                    }
                }
            }
        }));

    }

    /**
     * On success, shows a toast about the join request and reloads the details.
     * groupInfo.isCanJoin then drives the menu and whether members can be tapped.
     */
    private void joinGroup() {
        FlurryAgent.logEvent("Group - join request");
        if (utils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.joinGroup(groupId, new Response.Listener<GroupDetailsCollection>() {
                @Override
                public void onResponse(GroupDetailsCollection result) {
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.request_join_to_group), Toast.LENGTH_LONG).show();
                        getGroupInfo();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded() && getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        if (error.networkResponse != null) {
                            Utils.relogin(getActivity(), error);
                        }
                    }
                }
            }));
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Only a RESULT_OK from the edit screen triggers a reload. Other request codes and results are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case EDIT_GROUP_REQUEST:
                    getGroupInfo();
                    break;
            }
        }
    }

    /**
     * This changes the original arguments bundle, adding edit mode, the edit type, the title and
     * description currently shown, and groupInfo's zipcode and country. groupInfo is dereferenced
     * without a check; the edit item is shown only after updateUI has set groupInfo.
     */
    private void editGroup() {
        if (utils.isOnline(getActivity())) {
            Intent intent = new Intent(getActivity(), NewGroupActivity.class);
            groupData.putBoolean(EDIT_MODE, true);
            groupData.putInt(EDIT_TYPE, EDIT_GROUP_REQUEST);
            groupData.putString(GROUP_DESC_KEY, groupDescription.getText().toString());
            groupData.putString(GROUP_TITLE_KEY, groupTitle.getText().toString());
            groupData.putInt(ORGANIZATION_ZIPCODE_KEY, groupInfo.getZipcode());
            groupData.putString(ORGANIZATION_COUNTRY_KEY, groupInfo.getCountry());
            intent.putExtras(groupData);
            startActivityForResult(intent, EDIT_GROUP_REQUEST);
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }

    }

    /**
     * Sends the stored ticket. When result[0] is true the invitation panel is hidden; when it is
     * false the panel is kept.
     */
    private void declineInvitation() {
        if (utils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.declineInvitation(ticket, new Response.Listener<boolean[]>() {
                @Override
                public void onResponse(boolean[] result) {
                    if (isAdded() && getActivity() != null) {
                        setInvitationButtonsVisibility(!result[0]);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("declineInvitation(): ", error.toString());
                    if (isAdded()) {
                        if (error.networkResponse != null) {
                            Utils.relogin(getActivity(), error);
                        }
                    }
                }
            }));
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Like declineInvitation, but on a response it also refetches the details from the network
     * only, so the membership change shows up.
     */
    private void acceptInvitation() {
        if (utils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.acceptInvitation(ticket, new Response.Listener<boolean[]>() {
                @Override
                public void onResponse(boolean[] result) {
                    if (isAdded() && getActivity() != null) {
                        setInvitationButtonsVisibility(!result[0]);
                        getGroupInfoFromInternet();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("acceptInvitation(): ", error.toString());
                    if (error.networkResponse != null) {
                        Utils.relogin(getActivity(), error);
                    }
                }
            }));
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * The cast requires the host activity to be UserGroupDetailsActivity; any other host would
     * throw ClassCastException. That activity refreshes its group list after a deletion.
     */
    private void afterDelete() {
        ((UserGroupDetailsActivity) getActivity()).refreshGroupsList(UserGroupsFragment.TYPE_GROUP);
    }

    /**
     * Hides edit and delete while the deletion runs so they cannot be triggered twice. This uses
     * menuEdit and menuDelete directly, which are set once the menu exists.
     */
    private void showProgress(boolean visibility) {
        menuEdit.setVisible(!visibility);
        menuDelete.setVisible(!visibility);
        ((UserGroupDetailsActivity) getActivity()).showProgress(visibility);
    }

    /**
     * Turns progress on before the request is queued and off in both callbacks. afterDelete runs
     * only when the server reports result[0] as true.
     */
    private void deleteGroup() {
        showProgress(true);
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.deleteGroup(groupId, new Response.Listener<boolean[]>() {
            @Override
            public void onResponse(boolean[] result) {
                if (isAdded() && getActivity() != null) {
                    showProgress(false);
                    if (result[0]) {
                        afterDelete();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded() && getActivity() != null) {
                    showProgress(false);
                    Toast.makeText(getActivity(), getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
                    if (error.networkResponse != null) {
                        Utils.relogin(getActivity(), error);
                    }
                }
            }
        }));
    }

    /**
     * Deletion needs a confirmation: only the OK button calls deleteGroup.
     */
    private void confirmDeletionGroup() {
        if (utils.isOnline(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.delete_group_warning))
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteGroup();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .create()
                    .show();
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Uses the last user selected in the dialog. userName holds the line break added by
     * setSelectedUserData.
     */
    private void sendMessage() {
        if (utils.isOnline(getActivity())) {
            Intent intent = new Intent(getActivity(), NewMessageActivity.class);
            Bundle args = new Bundle();
            args.putInt(GROUP_ID_KEY, groupId);
            args.putInt("message_receiver", userId);
            args.putString("message_username", userName);
            intent.putExtras(args);
            startActivity(intent);
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Opens the organization screen with the organization values received in this fragment's
     * arguments. Unlike the other actions, it does not check for a connection.
     */
    private void openOrganization() {
        Intent intent = new Intent(getActivity(), UserGroupDetailsActivity.class);
        Bundle args = new Bundle();
        args.putInt("type", UserGroupsFragment.TYPE_ORGANIZATION);
        args.putInt(ORGANIZATION_ID_KEY, orgId);
        args.putString(ORGANIZATION_TITLE_KEY, orgName);
        args.putString(ORGANIZATION_AVATAR_KEY, orgAvatarUrl);
        args.putInt(ORGANIZATION_MEMBERS_COUNT_KEY, orgMembersCount);
        args.putInt(ORGANIZATION_GROUPS_COUNT_KEY, orgGroupsCount);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Removes the user selected in the dialog after confirmation. On success it closes the user
     * dialog and reloads, so the removed user leaves the lists.
     */
    private void confirmDeletion() {
        if (utils.isOnline(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.remove_member_message)
                    .setNegativeButton(getString(R.string.btn_cancel), null)
                    .setPositiveButton(getString(R.string.btn_okey), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FlurryAgent.logEvent("Group - kick user");
                            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.kickUserFromGroup(groupId, userId, new Response.Listener<GroupUpdateResponse>() {
                                @Override
                                public void onResponse(GroupUpdateResponse result) {
                                    if (isAdded() && getActivity() != null) {
                                        userInfo.dismiss();
                                        getGroupInfo();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (isAdded() && getActivity() != null) {
                                        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                                        if (error.networkResponse != null) {
                                            Utils.relogin(getActivity(), error);
                                        }
                                    }
                                }
                            }));

                        }
                    })
                    .create().show();
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Rejects the selected user's pending request. On success it closes the dialog and reloads, so
     * the user drops off the pending list.
     */
    private void rejectUserRequest() {
        FlurryAgent.logEvent("Group - reject use");
        if (utils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.rejectUserRequest(groupId, userId, new Response.Listener<GroupUpdateResponse>() {
                @Override
                public void onResponse(GroupUpdateResponse result) {
                    if (isAdded()) {
                        userInfo.dismiss();
                        getGroupInfo();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("rejectUserRequest(): ", error.toString());
                    if (error.networkResponse != null) {
                        Utils.relogin(getActivity(), error);
                    }
                }
            }));
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Approves the selected pending user. On success it reloads, so the user moves from the
     * pending list to the members list.
     */
    private void approveUserRequest() {
        FlurryAgent.logEvent("Group - approve user");
        if (utils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.approveUserRequest(groupId, userId, new Response.Listener<GroupUpdateResponse>() {
                @Override
                public void onResponse(GroupUpdateResponse result) {
                    if (isAdded() && getActivity() != null) {
                        userInfo.dismiss();
                        getGroupInfo();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("approveUserRequest(): ", error.toString());
                    if (error.networkResponse != null) {
                        Utils.relogin(getActivity(), error);
                    }
                }
            }));
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Before the fragment goes away, tells the database the group's current member count. This
     * happens only if details were ever loaded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unhighlightNewMembers();
    }

    /**
     * The first space in the name becomes a line break, so "Ann Lee Smith" shows as "Ann" over
     * "Lee Smith". The phone row is always hidden, and send-message is hidden when the tapped user
     * is the current user.
     */
    private void setSelectedUserData(GroupUser user) {
        userId = user.getUserId();
        btnSendMessage.setVisibility(userId == myId ? View.GONE : View.VISIBLE);
        phoneLayout.setVisibility(View.GONE);
        tvUserEmail.setText(user.getEmail());
        userName = user.getUserName().replaceFirst(" ", "\n");
        tvUserName.setText(userName);
        userPicture.setImageUrl("https://learning.example" + user.getLinkToAvatar(), StudyspaceApp.getImageLoader());
    }

    /**
     * For a leader, the approve/decline row shows only for pending users. Tapping yourself hides
     * every action; tapping someone else shows the second button row, with remove and its divider
     * only for approved users. A non-leader never sees approve or remove, and sees the second row
     * only for other users while a member (isCanJoin false).
     */
    private void showUserInfoDialog(int listViewType, int id) {
        if (groupInfo.isIamLeader()) {
            dialogButtonsLayout.setVisibility(listViewType == APPROVED_USER ? View.GONE : View.VISIBLE);
            if (id == myId) {
                dialogButtonsLayout.setVisibility(View.GONE);
                secondBtnLayout.setVisibility(View.GONE);
                btnRemove.setVisibility(View.GONE);
                messageDivider.setVisibility(View.GONE);
            } else {
                secondBtnLayout.setVisibility(View.VISIBLE);
                btnRemove.setVisibility(listViewType == APPROVED_USER ? View.VISIBLE : View.GONE);
                messageDivider.setVisibility(listViewType == APPROVED_USER ? View.VISIBLE : View.GONE);
            }
        } else {
            dialogButtonsLayout.setVisibility(View.GONE);
            secondBtnLayout.setVisibility(id == myId || groupInfo.isCanJoin() ? View.GONE : View.VISIBLE );
            btnRemove.setVisibility(View.GONE);
            messageDivider.setVisibility(View.GONE);
        }
        // This divider appears only for pending users, whatever the viewer's role.
        secondDialogDivider.setVisibility(listViewType == UNAPPROVED_USER ? View.VISIBLE : View.GONE);
        userInfo.show();
    }

    /**
     * Pending requests are shown only to leaders and only when there are any. The list height is
     * recomputed through utils after its contents change.
     */
    private void updateUnapprovedUsers() {
        if (unapprovedMembersList.size() == 0 || !groupInfo.isIamLeader()) {
            unapprovedUsersLayout.setVisibility(View.GONE);
        } else {
            unapprovedUsersLayout.setVisibility(View.VISIBLE);
            utils.calculateListviewHeight(unapprovedMembersListView);
        }
    }

    /**
     * One listener handles the organization row, the three dialog action buttons and the two
     * invitation buttons, using the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.group_item:
                    openOrganization();
                    break;
                case R.id.btn_user_info_send_message:
                    sendMessage();
                    break;
                case R.id.btn_user_info_remove_from_group:
                    confirmDeletion();
                    break;
                case R.id.btn_user_info_add_to_group:
                    approveUserRequest();
                    break;
                case R.id.btn_user_info_decline:
                    rejectUserRequest();
                    break;
                case R.id.btn_inv_acc:
                    acceptInvitation();
                    break;
                case R.id.btn_inv_dec:
                    declineInvitation();
                    break;
            }
        }
    };

    /**
     * position indexes the list bound to the tapped ListView. The lists and adapters share the
     * same objects, so the position matches what is shown.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            switch (adapterView.getId()) {
                case R.id.lv_group_details_leaders:
                    GroupUser groupAdmin = groupAdminsList.get(position);
                    setSelectedUserData(groupAdmin);
                    showUserInfoDialog(APPROVED_USER, groupAdmin.getUserId());
                    break;
                case R.id.lv_group_details_members:
                    // Taps on ordinary members are ignored while the current user can still join,
                    // which means they are not a member.
                    if (!groupInfo.isCanJoin()) {
                        GroupUser groupMember = groupMembersList.get(position);
                        setSelectedUserData(groupMember);
                        showUserInfoDialog(APPROVED_USER, groupMember.getUserId());
                    }
                    break;
                case R.id.lv_group_details_unapproved_members:
                    GroupUser unapprovedGroupUser = unapprovedMembersList.get(position);
                    setSelectedUserData(unapprovedGroupUser);
                    showUserInfoDialog(UNAPPROVED_USER, unapprovedGroupUser.getUserId());
                    break;
            }
        }
    };

    /**
     * The network request is only queued, so the database read starts right after it. Both answers
     * reach updateUI in the order they complete, usually showing cached data first and then
     * fresher data.
     */
    private void getGroupInfo(){
        getGroupInfoFromInternet();
        getGroupInfoFromDb();
    }

    /**
     * The database callback passes whatever details are stored for groupId straight to updateUI,
     * which checks isAdded itself.
     */
    private void getGroupInfoFromDb() {
        dbHelper.getGroupDetailsById(groupId, new DataBaseInteractionInterface<GroupDetailsCollection>() {
            @Override
            public void onResponseFromDb(GroupDetailsCollection dbGroupDetails) {
                updateUI(dbGroupDetails);
            }
        });
    }

    /**
     * When offline, nothing is requested and isDetailsLoading keeps its current value.
     */
    private void getGroupInfoFromInternet() {
        if (utils.isOnline(getActivity())) {
            isDetailsLoading = true;
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.getGroupDetails(groupId, new Response.Listener<GroupDetailsCollection>() {
                @Override
                public void onResponse(final GroupDetailsCollection result) {
                    isDetailsLoading = false;
                    // When database updates are allowed, the result is written first. If the write
                    // succeeds, the UI is refreshed by reading the database back, or from the
                    // network result in invite-message mode. If it fails, the network result is
                    // shown directly.
                    if (canUpdateDataBase) dbHelper.updateGroupDetails(result, new DataBaseInteractionInterface<Boolean>() {
                        @Override
                        public void onResponseFromDb(Boolean isSuccess) {
                            if (isSuccess && isAdded()) {
                                if (fromInviteMessage) {
                                    updateUI(result);
                                } else {
                                    getGroupInfoFromDb();
                                }
                            } else {
                                if (isAdded()) {
                                    updateUI(result);
                                    setContentVisibility();
                                }
                            }
                        }
                    }
                    );
                    else if (isAdded() && getActivity() != null) {
                        updateUI(result);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Clears the loading flag and recomputes visibility so the loading view does
                    // not stay on after a failure.
                    if (isAdded() && getActivity() != null) {
                        isDetailsLoading = false;
                        setContentVisibility();
                        if (error.networkResponse != null) {
                            Utils.relogin(getActivity(), error);
                        }
                    }
                }
            }));
        }
    }

    /**
     * Passes the member count from groupInfo along with the group id to the database helper's
     * unhighlightNewMembers.
     */
    private void unhighlightNewMembers() {
        if (groupInfo != null) {
            dbHelper.unhighlightNewMembers(groupId, groupInfo.getGroupMembersCount());
        }
    }

    /**
     * Each call fully replaces the three lists with the collection's contents. groupInfo is
     * replaced even when the new info is null, which hides the menu changes and the invitation
     * handling for that update.
     */
    private void updateUI(GroupDetailsCollection groupDetailsCollection) {
        if (isAdded()) {
            groupAdminsList.clear();
            groupMembersList.clear();
            unapprovedMembersList.clear();
            unapprovedMembersList.addAll(groupDetailsCollection.getUnapprovedMembers());
            groupMembersList.addAll(groupDetailsCollection.getMembers());
            groupAdminsList.addAll(groupDetailsCollection.getAdmins());
            unapprovedMembersAdapter.notifyDataSetChanged();
            membersAdapter.notifyDataSetChanged();
            leadersAdapter.notifyDataSetChanged();
            // The header count is the number of ordinary members only. For example, 2 leaders and
            // 5 members show as 5.
            groupMembersCount.setText(String.valueOf(groupMembersList.size()) + " " + getString(R.string.members_count));
            groupInfo = groupDetailsCollection.getInfo();
            updateUnapprovedUsers();
            // The member and leader list heights are recomputed after their data changes, like the
            // pending list in updateUnapprovedUsers.
            utils.calculateListviewHeight(membersListView);
            utils.calculateListviewHeight(leadersListView);
            if (groupInfo != null) {
                // Member emails are hidden from non-members and from members who are not leaders.
                if (groupInfo.isCanJoin() || !groupInfo.isIamLeader()) {
                    membersAdapter.hideUsersEmail();
                }
                groupTitle.setText(groupInfo.getName());
                groupDescription.setText(groupInfo.getDescription());
                groupAvatar.setImageUrl("https://learning.example" + groupInfo.getPicture(), StudyspaceApp.getImageLoader());
                // The link counts as present only when it is non-null and not the literal text
                // "null". Both the panel and ticket depend on this check.
                setInvitationButtonsVisibility(groupInfo.getInvitationLink() != null
                        && !groupInfo.getInvitationLink().equals("null"));
                // the invitation ticket is the last path segment of the link
                if (!TextUtils.isEmpty(groupInfo.getInvitationLink())) {
                    String[] invitationTicketArray = groupInfo.getInvitationLink().split("/");
                    ticket = invitationTicketArray[invitationTicketArray.length - 1];
                }
            }
            // Menu and content visibility run last so they see the new groupInfo and the refilled
            // leaders list.
            setMenuContentVisibility();
            setContentVisibility();
        }
    }
}
