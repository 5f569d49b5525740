/*
 * Shows the details screen for one organization: the header from the arguments bundle appears
 * first, then details from the server and the local database replace it. onCreate reads the
 * bundle, onCreateView binds the views and builds one reusable user-info dialog, and
 * onActivityCreated wraps the shared adminsList and groupList in adapters before calling
 * getDetails. Every load ends in updateUI, which refills those lists, the header and the menu,
 * while setContentVisibility picks between the loading indicator and the content. Tapping an admin
 * opens the dialog, tapping a group opens a group screen, and the edit, invite and create-group
 * menu items start activities whose results can trigger a reload.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.melnetix.android.studyspace.objects.GroupUser;
import com.melnetix.android.studyspace.objects.OrganizationDetailsCollection;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.activities.InviteUserActivity;
import com.melnetix.android.studyspace.screens.activities.NewGroupActivity;
import com.melnetix.android.studyspace.screens.activities.NewMessageActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.melnetix.android.studyspace.widgets.adapters.GroupMembersAdapter;
import com.melnetix.android.studyspace.widgets.adapters.GroupsAdapter;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.NetworkImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class OrganizationDetailsFragment extends Fragment implements StudySpaceApiConstants {

    private Utils utils;
    /**
     * The arguments bundle itself; editOrganization writes edit keys into this same object, so
     * later reads of the arguments also see them.
     */
    private Bundle orgData;
    private DatabaseHelper dbHelper;
    /**
     * Null until updateUI receives organization info; menu visibility and editing both wait for
     * it.
     */
    private Group organizationInfo;
    private StudySpaceApiProvider studySpaceApiProvider;

    /**
     * Both lists are shared with their adapters and cleared and refilled in place by updateUI, so
     * the adapters never need new references; click handling and the membership check read them
     * too.
     */
    private List<GroupUser> adminsList = new ArrayList<>();
    private List<Group> groupList = new ArrayList<>();
    private GroupMembersAdapter adminsAdapter;
    private GroupsAdapter groupsAdapter;

    /**
     * One dialog and content view, built once in onCreateView; setUserData rewrites its views
     * before each showing.
     */
    private AlertDialog userInfo;
    private View dialogContent;

    private String orgTitle;
    private String orgAvatarUrl;
    private String orgDesc;
    private String orgPhone;
    private String orgEmail;
    private String orgWebsite;
    private int orgGroupsCount;
    private int orgMembersCount;
    private int orgId;

    private MenuItem menuDelete;
    private MenuItem menuEdit;
    private MenuItem menuInvitation;
    private MenuItem menuCreateGroup;

    /**
     * True only while a network request is pending; with no admins yet, it decides whether the
     * loading layout shows.
     */
    private boolean isDetailsLoading;
    private boolean canUpdateDataBase = true;

    private LinearLayout organizationContentLayout;
    private LinearLayout groupsListLayout;
    private LinearLayout loadingLayout;
    private LinearLayout userEmailPhoneLayout;
    private LinearLayout phoneLayout;
    private LinearLayout secondBtnLayout;
    private LinearLayout dialogButtonsLayout;

    private ListView administrators;
    private ListView groups;

    private TextView website;
    private TextView description;
    private TextView title;
    private TextView address;
    private TextView email;
    private TextView phone;
    private TextView membersCount;
    private TextView groupsCount;
    private TextView tvUserName;
    private TextView tvUserEmail;

    private NetworkImageView orgAvatar;
    private NetworkImageView userPicture;

    private Button btnRemove;
    private Button btnSend;
    private Button sendMessage;
    private View mDivider;

    /**
     * userName and userId describe the admin tapped last; setUserData sets them and sendMessage
     * reads them.
     */
    private String userName;
    private int userId;
    /**
     * Id of the signed-in user, compared with admin ids to hide actions aimed at oneself.
     */
    private int myId;

    /**
     * setHasOptionsMenu(true) is what makes the host call onCreateOptionsMenu for this fragment.
     */
    public static OrganizationDetailsFragment newInstance(Bundle bundle) {
        OrganizationDetailsFragment fragment = new OrganizationDetailsFragment();
        fragment.setArguments(bundle);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orgData = getArguments();
        dbHelper = DatabaseHelper.getInstance(getActivity());
        // The stored user id is parsed as an int here so it can be compared with GroupUser ids.
        myId = Integer.valueOf(PreferenceHelper.getUserId());
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        utils = new Utils();

        if (orgData != null) {
            // Bundle getters return 0 or null for missing keys, so a bare bundle gives org id 0
            // and empty header text.
            orgId = orgData.getInt("org_id");
            orgTitle = orgData.getString("org_title");
            orgAvatarUrl = orgData.getString("org_avatar_url");
            orgDesc = orgData.getString("group_desc");
            orgPhone = orgData.getString("org_phone");
            // A missing or empty phone is shown as "-". updateUI applies the same rule to the
            // server value.
            orgPhone = (TextUtils.isEmpty(orgPhone)) ? "-" : orgPhone;
            orgEmail = orgData.getString("org_email");
            orgWebsite = orgData.getString("org_website");
            orgGroupsCount = orgData.getInt("org_groups_count");
            orgMembersCount = orgData.getInt("org_members_count");
            // When the key is absent the default true applies, so network results are saved to the
            // database.
            canUpdateDataBase = orgData.getBoolean("can_update_db", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_organization_details, container, false);

        organizationContentLayout = (LinearLayout) rootView.findViewById(R.id.organization_content_layout);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_linear_layout);
        orgAvatar = (NetworkImageView) rootView.findViewById(R.id.org_detail_avatar);
        orgAvatar.setDefaultImageResId(R.drawable.ic_organization);
        orgAvatar.setErrorImageResId(R.drawable.ic_organization);
        groupsCount = (TextView) rootView.findViewById(R.id.tv_org_groups_count);
        membersCount = (TextView) rootView.findViewById(R.id.tv_org_members_count);
        title = (TextView) rootView.findViewById(R.id.tv_organization_title);
        description = (TextView) rootView.findViewById(R.id.tv_org_description);
        website = (TextView) rootView.findViewById(R.id.tv_org_website);
        address = (TextView) rootView.findViewById(R.id.tv_org_address);
        email = (TextView) rootView.findViewById(R.id.tv_org_email);
        phone = (TextView) rootView.findViewById(R.id.tv_org_phone);
        groupsListLayout = (LinearLayout) rootView.findViewById(R.id.org_group_list_layout);
        administrators = (ListView) rootView.findViewById(R.id.lv_org_admins);
        groups = (ListView) rootView.findViewById(R.id.lv_org_groups);

        // Inflated without attaching to the container, because it becomes the dialog's view below,
        // set with zero spacing on every side.
        dialogContent = inflater.inflate(R.layout.user_info_dialog_layout, container, false);
        userPicture = (NetworkImageView) dialogContent.findViewById(R.id.iv_group_user_info);
        userPicture.setDefaultImageResId(R.drawable.ic_member);
        userPicture.setErrorImageResId(R.drawable.ic_member);
        tvUserName = (TextView) dialogContent.findViewById(R.id.tv_group_user_info_name);
        tvUserEmail = (TextView) dialogContent.findViewById(R.id.tv_group_user_info_email);
        userEmailPhoneLayout = (LinearLayout) dialogContent.findViewById(R.id.user_info_layout);
        phoneLayout = (LinearLayout) dialogContent.findViewById(R.id.user_phone_layout);
        mDivider = dialogContent.findViewById(R.id.message_divider);
        userInfo = new AlertDialog.Builder(getActivity()).create();
        btnRemove = (Button) dialogContent.findViewById(R.id.btn_user_info_remove_from_group);
        dialogButtonsLayout = (LinearLayout) dialogContent.findViewById(R.id.user_info_two_buttons_ll);
        secondBtnLayout = (LinearLayout) dialogContent.findViewById(R.id.second_user_dialog_buttons_layout);
        btnSend = (Button) dialogContent.findViewById(R.id.btn_user_info_send_message);
        userInfo.setView(dialogContent, 0, 0, 0, 0);
        userInfo.setCanceledOnTouchOutside(true);

        // One listener serves both lists and tells them apart by the parent view's id.
        administrators.setOnItemClickListener(onItemClickListener);
        groups.setOnItemClickListener(onItemClickListener);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // The email/phone block of the dialog is hidden here and nothing in this class shows it
        // again.
        userEmailPhoneLayout.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relative avatar paths get the fixed host prefix; values already starting with "http" (so
        // "https" too) are used as given. For example "/a.png" becomes the prefix followed by
        // "/a.png".
        if (!TextUtils.isEmpty(orgAvatarUrl)) {
            String url = orgAvatarUrl.startsWith("http") ? orgAvatarUrl : "https://portal.example" + orgAvatarUrl;
            orgAvatar.setImageUrl(url, StudyspaceApp.getImageLoader());
        }

        // The counts come only from the arguments; updateUI never changes them, so they keep these
        // values, e.g. 3 gives "3 " plus the groups label.
        groupsCount.setText(String.valueOf(orgGroupsCount) + " " + getString(R.string.groups_count));
        membersCount.setText(String.valueOf(orgMembersCount) + " " + getString(R.string.members_count));
        // On first creation both lists are empty and no load has started, so this hides both the
        // content and the loading layouts until getDetails runs.
        setContentVisibility();
        phone.setText(orgPhone);
        title.setText(orgTitle);
        description.setText(orgDesc);
        website.setText(orgWebsite);
        email.setText(orgEmail);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adapters must exist before getDetails, since updateUI notifies them.
        adminsAdapter = new GroupMembersAdapter(getActivity(), GroupDetailFragment.TYPE_LEADER, UserGroupsFragment.TYPE_ORGANIZATION, adminsList);
        administrators.setAdapter(adminsAdapter);
        groupsAdapter = new GroupsAdapter(getActivity(), groupList, new ArrayList<>(), UserGroupsFragment.TYPE_GROUP, false);
        groups.setAdapter(groupsAdapter);

        // Runs on each activity creation, so a recreated view fetches the details again.
        getDetails();
    }

    /**
     * Uses userId and userName from the last setUserData call and sends orgId as the group id with
     * key_org set; offline, only the error dialog appears.
     */
    private void sendMessage() {
        if (utils.isOnline(getActivity())) {
            Intent intent = new Intent(getActivity(), NewMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("message_receiver", userId);
            bundle.putString("message_username", userName);
            bundle.putInt("group_id", orgId);
            bundle.putBoolean("key_org", true);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Reads the group by position from groupList, which lines up with the list rows because the
     * adapter wraps that same list.
     */
    private void openGroup(int position) {
        Group group = groupList.get(position);
        Intent intent = new Intent(getActivity(), UserGroupDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", UserGroupsFragment.TYPE_GROUP);
        bundle.putString("group_title", group.getName());
        bundle.putString("group_desc", group.getDescription());
        bundle.putString("group_avatar", group.getPicture());
        bundle.putInt("group_members", group.getGroupMembersCount());
        bundle.putInt("org_id", group.getOrganizationId());
        bundle.putInt("group_id", group.getId());

        // This second org_id put replaces the group's own organization id with this screen's
        // orgId; the org header values go along too.
        bundle.putInt("org_id", orgId);
        bundle.putString("org_title", orgTitle);
        bundle.putString("org_avatar_url", orgAvatarUrl);
        bundle.putInt("org_groups_count", orgGroupsCount);
        bundle.putInt("org_members_count", orgMembersCount);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The phone row, remove button and two-button layout are hidden before every show, so this
     * must follow setUserData for the dialog to be complete.
     */
    private void showUserInfo() {
        phoneLayout.setVisibility(View.GONE);
        btnRemove.setVisibility(View.GONE);
        dialogButtonsLayout.setVisibility(View.GONE);
        userInfo.show();
    }

    /**
     * Send is hidden on your own entry; the dividers and the second button row are also hidden
     * when you are not in adminsList.
     */
    private void setUserData(GroupUser admin) {
        userId = admin.getUserId();
        btnSend.setVisibility(userId == myId ? View.GONE : View.VISIBLE);
        mDivider.setVisibility(userId == myId || !isIamInOrganization() ? View.GONE : View.VISIBLE);
        secondBtnLayout.setVisibility(userId == myId || !isIamInOrganization() ? View.GONE : View.VISIBLE);
        dialogContent.findViewById(R.id.user_dialog_divider).setVisibility(userId == myId || !isIamInOrganization() ? View.GONE : View.VISIBLE);
        // Only the first space becomes a line break, e.g. "Ann Lee Smith" shows as "Ann" over "Lee
        // Smith".
        userName = admin.getUserName().replaceFirst(" ", "\n");
        tvUserEmail.setText(admin.getEmail());
        tvUserName.setText(userName);
        // Unlike onViewCreated, the host prefix is always added here, whatever the avatar link
        // holds.
        userPicture.setImageUrl("https://portal.example" + admin.getLinkToAvatar(), StudyspaceApp.getImageLoader());
    }

    /**
     * Linear scan of adminsList only; with an empty list it returns false.
     */
    private boolean isIamInOrganization() {
        boolean isIamIn = false;
        for (GroupUser user : adminsList) {
            if (user.getUserId() == myId) {
                isIamIn = true;
                break;
            }
        }
        return isIamIn;
    }

    /**
     * Content shows exactly when there is at least one admin; otherwise the loading layout shows
     * only while a request is pending. For example 0 admins during a load gives the indicator,
     * while a finished load with 0 admins hides both. The groups section hides whenever groupList
     * is empty.
     */
    private void setContentVisibility() {
        if (adminsList.size() == 0) {
            organizationContentLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(isDetailsLoading ? View.VISIBLE : View.GONE);
        } else {
            organizationContentLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
        groupsListLayout.setVisibility(groupList.size() != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the group details menu; join and leave never apply to an organization, and the
        // other items are kept so their visibility can be set later.
        inflater.inflate(R.menu.group_details_menu, menu);
        menu.findItem(R.id.group_join).setVisible(false);
        menu.findItem(R.id.group_leave).setVisible(false);
        menuDelete = menu.findItem(R.id.group_delete);
        menuEdit = menu.findItem(R.id.edit_group);
        menuInvitation = menu.findItem(R.id.invite);
        menuCreateGroup = menu.findItem(R.id.new_group);
        // The menu may be built before or after the details arrive; both this call and updateUI
        // apply visibility, so whichever runs second wins.
        setMenuContentVisibility();
    }

    /**
     * Needs both the info and the menu; delete is always hidden, while edit, invite and new group
     * show only when the user leads the organization.
     */
    private void setMenuContentVisibility() {
        if (organizationInfo != null && menuEdit != null) {
            menuEdit.setVisible(organizationInfo.isIamLeader());
            menuInvitation.setVisible(organizationInfo.isIamLeader());
            menuDelete.setVisible(false);
            menuCreateGroup.setVisible(organizationInfo.isIamLeader());
        }
    }

    /**
     * Edit and new group return true without calling super; home, invite and unknown items return
     * what super returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandledFromActivity = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                isHandledFromActivity = super.onOptionsItemSelected(item);
                break;
            case R.id.edit_group:
                editOrganization();
                break;
            case R.id.invite:
                inviteUser();
                isHandledFromActivity = super.onOptionsItemSelected(item);
                break;
            case R.id.new_group:
                createGroupInsideOrganization();
                break;
            default:
                isHandledFromActivity = super.onOptionsItemSelected(item);
        }
        return isHandledFromActivity;
    }

    /**
     * Opens the group editor in create mode tied to orgId; the request code routes the result to
     * afterCreateGroup.
     */
    private void createGroupInsideOrganization() {
        if (utils.isOnline(getActivity())) {
            Intent intent = new Intent(getActivity(), NewGroupActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("edit", true);
            bundle.putBoolean("independent_group_key", false);
            bundle.putInt("org_id", orgId);
            bundle.putInt("edit_type", GroupDetailFragment.CREATE_GROUP_INSIDE_ORG_REQUEST);
            intent.putExtras(bundle);
            startActivityForResult(intent, GroupDetailFragment.CREATE_GROUP_INSIDE_ORG_REQUEST);
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Passes false as the invitation type and orgId as the source; no result is expected back.
     */
    private void inviteUser() {
        if (utils.isOnline(getActivity())) {
            Intent intent = new Intent(getActivity(), InviteUserActivity.class);
            intent.putExtra("invitation_type", false);
            intent.putExtra("source_id", orgId);
            startActivity(intent);
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Only RESULT_OK matters: an edit reloads the details, a new group asks the host to refresh
     * its groups.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GroupDetailFragment.EDIT_ORGANIZATION_REQUEST) {
                getDetails();
            } else {
                if (requestCode == GroupDetailFragment.CREATE_GROUP_INSIDE_ORG_REQUEST) {
                    afterCreateGroup();
                }
            }
        }
    }

    /**
     * The cast requires the host to be UserGroupDetailsActivity; any other host throws
     * ClassCastException here.
     */
    private void afterCreateGroup() {
        ((UserGroupDetailsActivity) getActivity()).refreshGroupsList(UserGroupsFragment.TYPE_GROUP);
    }

    /**
     * Needs network and loaded info; without info a toast asks the user to wait. The current
     * values are written into orgData before it goes to the editor.
     */
    private void editOrganization() {
        if (utils.isOnline(getActivity())) {
            if (organizationInfo != null) {
                Intent intent = new Intent(getActivity(), NewGroupActivity.class);
                orgData.putBoolean("edit", true);
                orgData.putString("org_title", organizationInfo.getName());
                orgData.putInt("edit_type", GroupDetailFragment.EDIT_ORGANIZATION_REQUEST);
                orgData.putString("org_phone", organizationInfo.getPhone());
                orgData.putString("org_email", organizationInfo.getEmail());
                orgData.putString("org_website", organizationInfo.getWebsite());
                orgData.putString("group_desc", organizationInfo.getDescription());
                orgData.putString("org_subdomain", organizationInfo.getSubdomain());
                orgData.putString("org_address1", organizationInfo.getAddress1());
                orgData.putString("org_address2", organizationInfo.getAddress2());
                orgData.putString("org_city", organizationInfo.getCity());
                orgData.putString("org_state", organizationInfo.getState());
                // Zipcode travels as an int, unlike the other address fields.
                orgData.putInt("org_zipcode", organizationInfo.getZipcode());
                orgData.putString("org_country", organizationInfo.getCountry());
                intent.putExtras(orgData);
                startActivityForResult(intent, GroupDetailFragment.EDIT_ORGANIZATION_REQUEST);
            } else {
                Toast.makeText(getActivity(), getString(R.string.organization_loading_warning), Toast.LENGTH_LONG).show();
            }

        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * The network request is queued before the database read; both results go through updateUI, so
     * whichever answers later decides what is shown.
     */
    private void getDetails() {
        getDetailsFromInternet();
        getDetailsFromDb();
    }

    /**
     * Delivers the stored collection for orgId straight to updateUI.
     */
    private void getDetailsFromDb() {
        dbHelper.getOrganizationDetailsById(orgId, new DataBaseInteractionInterface<OrganizationDetailsCollection>() {
            @Override
            public void onResponseFromDb(OrganizationDetailsCollection details) {
                updateUI(details);
            }
        });
    }

    /**
     * Offline nothing is requested and isDetailsLoading stays false, so only the database result
     * fills the screen.
     */
    private void getDetailsFromInternet() {
        if (utils.isOnline(getActivity())) {
            isDetailsLoading = true;
            StudyspaceApp.getRequestQueue().add(
                    studySpaceApiProvider.getOrganizationDetails(
                            orgId,
                            new Response.Listener<OrganizationDetailsCollection>() {
                                @Override
                                public void onResponse(OrganizationDetailsCollection details) {
                                    isDetailsLoading = false;
                                    // With can_update_db set, the response is also saved and then
                                    // read back, so updateUI can run twice for one response: once
                                    // right away below and once after the database reload. When
                                    // the save reports false, only the visibility is refreshed.
                                    if (canUpdateDataBase) {
                                        dbHelper.updateOrganizationDetails(details, new DataBaseInteractionInterface<Boolean>() {
                                            @Override
                                            public void onResponseFromDb(Boolean done) {
                                                if (done && isAdded()) {
                                                    getDetailsFromDb();
                                                } else {
                                                    if (isAdded()) {
                                                        setContentVisibility();
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    // isAdded guards against a response after the fragment was
                                    // removed, because updateUI touches views and the activity.
                                    if (isAdded()) updateUI(details);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The loading flag is cleared and visibility refreshed, so an
                                    // empty screen drops its indicator. Errors with no network
                                    // response stop there; with one, relogin is invoked and the
                                    // body is decoded using the charset from the headers and
                                    // logged.
                                    if (isAdded()) {
                                        isDetailsLoading = false;
                                        setContentVisibility();
                                        NetworkResponse networkResponse = error.networkResponse;
                                        if (networkResponse != null) {
                                            Utils.relogin(getActivity(), error);
                                            try {
                                                String errorString = new String(networkResponse.data,
                                                        HttpHeaderParser.parseCharset(networkResponse.headers));
                                                Log.d(UserGroupsFragment.class.getSimpleName(), errorString);
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            error.printStackTrace();
                                        }
                                    }
                                }
                            }
                    )
            );
        }
    }

    /**
     * Lists are refilled in place and the adapters notified first, then the heights are
     * recalculated so they reflect the new rows.
     */
    private void updateUI(OrganizationDetailsCollection details) {
        groupList.clear();
        adminsList.clear();
        groupList.addAll(details.getGroupsInsideOrganization());
        adminsList.addAll(details.getUsersInsideOrganization());
        adminsAdapter.notifyDataSetChanged();
        groupsAdapter.notifyDataSetChanged();
        utils.calculateListviewHeight(administrators);
        utils.calculateListviewHeight(groups);
        // A null organization info leaves the header and menu as they were, while the lists are
        // still replaced.
        organizationInfo = details.getOrganizationInfo();
        if (organizationInfo != null) {
            orgAvatar.setImageUrl("https://portal.example" + organizationInfo.getPicture(), StudyspaceApp.getImageLoader());
            // The same "-" rule for a missing phone as in onCreate, now applied to the server
            // value.
            orgPhone = (TextUtils.isEmpty(organizationInfo.getPhone())) ? "-" : organizationInfo.getPhone();
            phone.setText(orgPhone);
            // The two address lines are joined with a line break, e.g. "1 Main St" and "Suite 2"
            // show as two lines.
            address.setText(organizationInfo.getAddress1() + "\n" + organizationInfo.getAddress2());

            title.setText(organizationInfo.getName());
            description.setText(organizationInfo.getDescription());
            website.setText(organizationInfo.getWebsite());
            email.setText(organizationInfo.getEmail());
        }
        setMenuContentVisibility();
        setContentVisibility();
    }

    /**
     * Positions index directly into adminsList or groupList, chosen by the id of the list view
     * that was tapped.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.lv_org_admins:
                    setUserData(adminsList.get(position));
                    showUserInfo();
                    break;
                case R.id.lv_org_groups:
                    openGroup(position);
                    break;
            }
        }
    };

}
