/*
 * Shows a form that creates or edits either a group or an organization and sends it to the
 * StudySpace API through the shared Volley request queue. onCreate reads the intent extras into
 * isEditMode and editType. initializeUi binds the views, prefills them in edit mode and wires the
 * avatar popup and the group/organization radio switch. The country list then loads in the
 * background, and its callback fills the code list that spinner positions index into. The accept
 * menu item validates with isEverythingGood and calls one create or update method. Each of those
 * builds parameters, attaches the picked avatar, toggles progress, and on success opens a details
 * screen or returns RESULT_OK.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.helpers.ParseCreateOrgError;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Group;
import com.melnetix.android.studyspace.objects.GroupDetailsCollection;
import com.melnetix.android.studyspace.objects.OrganizationDetailsCollection;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.GroupDetailFragment;
import com.melnetix.android.studyspace.screens.fragments.UserGroupsFragment;
import com.melnetix.android.studyspace.screens.fragments.UserProfileFragment;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds every form view as a field so validation and the parameter builders can read them. Each
 * view field is null until initializeUi binds it.
 */
public class NewGroupActivity extends BaseActivity implements StudySpaceApiConstants {
    private EditText subdomainName;
    private EditText groupDesc;
    /**
     * Shared name field. Its label switches between group and organization name, and both
     * parameter builders send it as the name.
     */
    private EditText groupName;
    private EditText organizationPhone;
    private EditText organizationWebsite;
    private EditText organizationEmail;
    private EditText organizationAddress1;
    private EditText organizationAddress2;
    private EditText organizationCity;
    private EditText organizationStateProvince;
    private EditText organizationPostalCode;
    private Spinner organizationCountries;
    private Utils utils;
    private ImageView ivGroupAvatar;
    private StudySpaceApiProvider studySpaceApiProvider;
    /**
     * Static, so the flag outlives this instance. A recreated screen reloads the preview from the
     * saved avatar path in initializeUi. A new form, every successful request and every cancelled
     * picker result clear it.
     */
    private static boolean isNewAvatarCaptured = false;
    /**
     * Its checked state chooses group or organization for validation, for the avatar type passed
     * to pickPhoto, and for which create call runs when not editing.
     */
    private RadioButton group;
    private LinearLayout organizationLayout;
    private TextView nameLabel;
    private TextView pictureLabel;
    private Button saveGroup;
    private Button changeGroupAvatar;
    /**
     * Intent extras, read once in onCreate. The edit and create-inside-organization paths take
     * org_id, group_id and the prefill values from here.
     */
    private Bundle data;
    /**
     * Two parallel lists from the country loader: countriesList holds names and countriesAlpha2
     * the codes at the same indexes. The code indexes countriesAlpha2 by spinner position. Both
     * stay empty until onCountriesListReady runs.
     */
    private ArrayList<String> countriesList = new ArrayList<>();
    private ArrayList<String> countriesAlpha2 = new ArrayList<>();
    /**
     * Holds one of the GroupDetailFragment request codes. In edit mode it comes from the extras;
     * otherwise onRadioGroupSwitch sets it.
     */
    private int editType;
    private boolean isEditMode = false;
    /**
     * Stays true unless a create-inside-organization request overwrites it from the extras. It
     * decides which request createGroup sends.
     */
    private boolean isIndependentGroup = true;
    /**
     * Set in onCreateOptionsMenu and hidden by showProgress while a request is in flight, which
     * keeps the accept action out of reach until the callback runs.
     */
    private MenuItem acceptItem;
    /**
     * Set in onDestroy. Volley callbacks can arrive after the screen is gone, so most of them
     * check it before touching views or dialogs.
     */
    private boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch drops any avatar flag left over from an earlier form. A recreation keeps
        // it so initializeUi can restore the preview.
        if (savedInstanceState == null) {
            isNewAvatarCaptured = false;
        }
        utils = new Utils();
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        // Window features must be requested before setContentView. showProgress relies on the
        // indeterminate progress feature.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_new_group);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        data = getIntent().getExtras();
        // Without extras, isEditMode stays false and editType stays 0 until the radio listener
        // sets it.
        if (data != null) {
            isEditMode = data.getBoolean("edit");
            editType = data.getInt("edit_type");
        }
        // Must run after isEditMode and editType are read, because it prefills the form and sets
        // the title by them.
        initializeUi();
        // Starts after the spinner is bound. The setSelection calls in initializeUi run against
        // empty lists and so land on 0; the callback selects the saved country again once the
        // codes exist.
        utils.asyncGetCountries(organizationCountries, onCountriesListReady);
    }

    /**
     * Runs on every radio change, including the setChecked calls in initializeUi. Organization
     * fields are shown only for the organization choice. Outside edit mode it also sets editType
     * and the title; in edit mode it keeps the title set by initializeUi.
     */
    private void onRadioGroupSwitch(int checkedId) {
        // Stays empty for an id not listed below, which blanks the label.
        String nameLabel = "";
        switch (checkedId) {
            case R.id.rb_new_organization:
                organizationLayout.setVisibility(View.VISIBLE);
                nameLabel = getString(R.string.organization_name);
                if (!isEditMode) {
                    editType = GroupDetailFragment.EDIT_ORGANIZATION_REQUEST;
                    setActionBarTitle(getString(R.string.new_organization_title));
                }
                break;
            case R.id.rb_new_group:
                organizationLayout.setVisibility(View.GONE);
                nameLabel = getString(R.string.group_name);
                if (!isEditMode) {
                    editType = GroupDetailFragment.EDIT_GROUP_REQUEST;
                    setActionBarTitle(getString(R.string.new_group));
                }
                break;
        }
        updateLabels(nameLabel);
    }

    private void setActionBarTitle(String string) {
        getSupportActionBar().setTitle(string);
    }

    private void updateLabels(String label) {
        nameLabel.setText(label);
    }


    /**
     * Registers the radio listener before any setChecked call. The first choice therefore already
     * runs onRadioGroupSwitch, which sets the label, the visibility of the organization section
     * and, for a new form, editType.
     */
    private void initializeUi() {
        groupDesc = (EditText) findViewById(R.id.et_group_description);
        subdomainName = (EditText) findViewById(R.id.et_subdomain_name);
        organizationEmail = (EditText) findViewById(R.id.et_group_email);
        organizationWebsite = (EditText) findViewById(R.id.et_group_website);
        organizationPhone = (EditText) findViewById(R.id.et_organization_phone);
        organizationAddress1 = (EditText) findViewById(R.id.et_organization_address);
        organizationAddress2 = (EditText) findViewById(R.id.et_organization_address2);
        organizationCity = (EditText) findViewById(R.id.et_organization_city);
        organizationStateProvince = (EditText) findViewById(R.id.et_organization_state_province);
        organizationCountries = (Spinner) findViewById(R.id.organization_countries);
        organizationPostalCode = (EditText) findViewById(R.id.et_organization_postal_code);
        group = (RadioButton) findViewById(R.id.rb_new_group);
        RadioButton organization = (RadioButton) findViewById(R.id.rb_new_organization);
        organizationLayout = (LinearLayout) findViewById(R.id.organization_layout);
        nameLabel = (TextView) findViewById(R.id.tv_group_name);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        groupName = (EditText) findViewById(R.id.et_group_name);
        NetworkImageView groupAvatar = (NetworkImageView) findViewById(R.id.group_avatar);
        ivGroupAvatar = (ImageView) findViewById(R.id.iv_group_avatar);
        groupAvatar.setDefaultImageResId(R.drawable.ic_group);
        groupAvatar.setErrorImageResId(R.drawable.ic_group);
        // Restores the preview of an avatar picked before recreation, from the path the picker
        // stored in PreferenceHelper.
        if (isNewAvatarCaptured) {
            utils.setImageFromPath(ivGroupAvatar, PreferenceHelper.getAvatarPicPath());
        }
        // The popup is anchored to the network avatar view but opened by clicks on the local image
        // view.
        final PopupMenu popupMenu = new PopupMenu(this, groupAvatar);
        popupMenu.inflate(R.menu.change_avatar_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // 0 for a group avatar, 1 for an organization avatar
                int type = group.isChecked() ? 0 : 1;
                // last argument is the request code: 0 = camera, 1 = gallery
                switch (menuItem.getItemId()) {
                    case R.id.take_new_photo:
                        utils.pickPhoto(NewGroupActivity.this, type, 0);
                        break;
                    case R.id.select_photo_from_gallery:
                        utils.pickPhoto(NewGroupActivity.this, type, 1);
                        break;
                }
                return true;
            }
        });
        ivGroupAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                popupMenu.show();
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                onRadioGroupSwitch(checkedId);
            }
        });
        // Edit mode prefills by editType and then hides the radio group, so the type cannot change
        // while editing.
        if (isEditMode) {
            switch (editType) {
                case GroupDetailFragment.EDIT_GROUP_REQUEST:
                    getSupportActionBar().setTitle(getString(R.string.edit_group));
                    group.setChecked(true);
                    groupAvatar.setImageUrl("https://app.example" + data.getString("group_avatar"),
                            StudyspaceApp.getImageLoader());
                    groupName.setText(data.getString("group_title"));
                    groupDesc.setText(data.getString("group_desc"));
                    // In the group case a postal code of 0 is treated as absent and leaves the
                    // field blank, so isPostalCodeOk fails until the user fills it. The
                    // organization case below writes "0" as is.
                    if (data.getInt("org_zipcode") != 0) {
                        organizationPostalCode.setText(String.valueOf(data.getInt("org_zipcode")));
                    }
                    organizationCountries.setSelection(getCountryPosition(data.getString("org_country")));
                    break;
                case GroupDetailFragment.EDIT_ORGANIZATION_REQUEST:
                    getSupportActionBar().setTitle(getString(R.string.edit_organization));
                    organization.setChecked(true);
                    groupAvatar.setImageUrl("https://app.example" + data.getString("org_avatar_url"),
                            StudyspaceApp.getImageLoader());
                    groupName.setText(data.getString("org_title"));
                    groupDesc.setText(data.getString("group_desc"));
                    organizationWebsite.setText(data.getString("org_website"));
                    organizationEmail.setText(data.getString("org_email"));
                    subdomainName.setText(data.getString("org_subdomain"));
                    organizationPhone.setText(data.getString("org_phone"));
                    organizationAddress1.setText(data.getString("org_address1"));
                    organizationAddress2.setText(data.getString("org_address2"));
                    organizationCity.setText(data.getString("org_city"));
                    organizationStateProvince.setText(data.getString("org_state"));
                    organizationPostalCode.setText(String.valueOf(data.getInt("org_zipcode")));
                    organizationCountries.setSelection(getCountryPosition(data.getString("org_country")));
                    break;
                // Creating a group under an organization only selects the group type and leaves
                // the fields empty. isIndependentGroup comes from the extras; Bundle.getBoolean
                // yields false when the key is missing.
                case GroupDetailFragment.CREATE_GROUP_INSIDE_ORG_REQUEST:
                    group.setChecked(true);
                    isIndependentGroup = data.getBoolean("independent_group_key");
                    break;
            }
            radioGroup.setVisibility(View.GONE);
        } else {
            // New forms pick the type from the "type" extra: tab_groups selects group, and any
            // other value selects organization.
            if (getIntent().getStringExtra("type").equals("tab_groups")) {
                group.setChecked(true);
            } else {
                organization.setChecked(true);
            }
        }
    }

    /**
     * Returns 0 when the country is null, empty or not in countriesAlpha2. Position 0 is the one
     * getCountryName turns into an empty string.
     */
    private int getCountryPosition(String country) {
        int pos = 0;
        if (!TextUtils.isEmpty(country) && country != null) {
            for (int i = 0; i < countriesList.size(); i++) {
                // The first match wins, so a duplicate code maps to its lowest position. For
                // example, codes [first, "DE", "FR"] with country "FR" give position 2.
                if (countriesAlpha2.get(i).equals(country)) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * Checks the fields for the checked type and shows one error dialog that lists every failing
     * check. Returns whether the form may be sent. A group needs name, description and postal
     * code. An organization needs name, subdomain, a valid email, state, city and postal code.
     */
    private boolean isEverythingGood() {
        // These start false and are assigned only in the organization branch; the group message
        // never reads them.
        boolean isSubdomainOk = false;
        boolean isEmailOk = false;
        boolean isStateOk = false;
        boolean isCityOk = false;
        boolean isAllOk;
        boolean isGroup = group.isChecked();
        final boolean isNameOk = !groupName.getText().toString().isEmpty();
        final boolean isDescriptionOk = !groupDesc.getText().toString().isEmpty();
        // Postal code is required for both types, so it is read before the branch.
        boolean isPostalCodeOk = !organizationPostalCode.getText().toString().isEmpty();
        if (isGroup) {
            isAllOk = isNameOk && isDescriptionOk && isPostalCodeOk;
        } else {
            isSubdomainOk = !subdomainName.getText().toString().isEmpty();
            isStateOk = !organizationStateProvince.getText().toString().isEmpty();
            isCityOk = !organizationCity.getText().toString().isEmpty();
            isEmailOk = utils.isValidEmail(organizationEmail.getText().toString());
            isAllOk = isNameOk && isSubdomainOk && isEmailOk && isStateOk && isCityOk && isPostalCodeOk;
        }
        if (!isAllOk) {
            String message;
            if (isGroup) {
                // Each failing check adds its text and a separator. For example, an empty name and
                // description in group mode give the fill-in text, a newline, then the two
                // invalid-field texts, each ending in "; ".
                message = getString(R.string.fill_in_fields) + "\n" + (!isNameOk ? getString(R.string.group_name_invalid) + "; " : "") +
                        (!isDescriptionOk ? getString(R.string.group_desc_is_invalid) + "; " : "")
                        + (!isPostalCodeOk ? getString(R.string.organization_postal_code_is_invalid) : "");
            } else {
                // The description text is added whenever the description is empty. Organization
                // validation does not require a description, so a form whose only empty field is
                // the description passes and shows no dialog.
                message = getString(R.string.fill_in_fields) + "\n" + (!isNameOk ? getString(R.string.group_name_invalid) + "; " : "") +
                        (!isDescriptionOk ? getString(R.string.group_desc_is_invalid) + "; " : "")
                        + (!isPostalCodeOk ? getString(R.string.organization_postal_code_is_invalid) + "; " : "") +
                        (!isSubdomainOk ? getString(R.string.subdomain_name_invalid) + "; " : "") +
                        (!isEmailOk ? getString(R.string.email_invalid) + "; " : "") + (!isCityOk ?
                        getString(R.string.organization_city_is_invalid) + "; " : "")
                        + (!isStateOk ? getString(R.string.organization_state_is_invalid) + "; " : "");
            }
            utils.showErrorDialog(this, message);
        }
        return isAllOk;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    isNewAvatarCaptured = true;
                    utils.setImageFromPath(ivGroupAvatar, PreferenceHelper.getAvatarPicPath());
                    break;
                case 1:
                    isNewAvatarCaptured = true;
                    utils.setImageFromUri(ivGroupAvatar, data.getData());
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            isNewAvatarCaptured = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.new_group, menu);
        // Kept for showProgress. Requests start only from this menu, so the item exists before any
        // request runs.
        acceptItem = menu.findItem(R.id.accept_edit_group);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean result;
        if (id == R.id.accept_edit_group) {
            if (isEverythingGood()) {
                if (isEditMode) {
                    if (editType == GroupDetailFragment.EDIT_GROUP_REQUEST) {
                        updateGroup();
                    } else if (editType == GroupDetailFragment.CREATE_GROUP_INSIDE_ORG_REQUEST) {
                        createGroup();
                    } else {
                        updateOrganization();
                    }
                } else {
                    if (group.isChecked()) {
                        createGroup();
                    } else {
                        createOrganization();
                    }
                }
            }
            result = true;
        } else {
            // Up navigation runs the back handling and then still falls through to the superclass.
            if (id == android.R.id.home) {
                onBackPressed();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Uploads a new organization with the form fields and, if one was picked, the avatar at the
     * stored path. On success the avatar flag is cleared before the destroyed check, so it resets
     * even if the screen is gone. The details screen is then opened, which finishes this one.
     */
    private void createOrganization() {
        File picture;
        if (isNewAvatarCaptured) {
            picture = new File(PreferenceHelper.getAvatarPicPath());
        } else {
            picture = new File("");
        }
        showProgress(true);
        FlurryAgent.logEvent("Create Organization");
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.createOrganization(picture, createOrgParams(),
                new Response.Listener<OrganizationDetailsCollection>() {
                    @Override
                    public void onResponse(final OrganizationDetailsCollection o) {
                        isNewAvatarCaptured = false;
                        if (!isDestroyed) {
                            openOrganizationDetails(o.getOrganizationInfo());
                            showProgress(false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        if (!isDestroyed) {
                            // Unauthorized responses go to Utils.relogin. Any other error,
                            // including one without a response, is turned into a message by
                            // ParseCreateOrgError.
                            if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                Utils.relogin(NewGroupActivity.this, error);
                            } else {
                                utils.showErrorDialog(NewGroupActivity.this, new ParseCreateOrgError(NewGroupActivity.this).parseError(error));
                            }
                            showProgress(false);
                        }
                    }
                })
        );
    }


    /**
     * Passes the server's organization data under keys that initializeUi reads for an organization
     * edit, such as org_title and group_desc. It then finishes, so back does not return to the
     * filled form.
     */
    private void openOrganizationDetails(Group orgInfo) {
        Intent intent = new Intent(this, UserGroupDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", UserGroupsFragment.TYPE_ORGANIZATION);
        bundle.putInt("org_id", orgInfo.getId());
        bundle.putString("org_title", orgInfo.getName());
        bundle.putString("org_avatar_url", orgInfo.getPicture());
        bundle.putInt("org_members_count", orgInfo.getMembersCount());
        bundle.putString("org_phone", orgInfo.getPhone());
        bundle.putString("group_desc", orgInfo.getDescription());
        bundle.putString("org_email", orgInfo.getEmail());
        bundle.putString("org_website", orgInfo.getWebsite());
        bundle.putInt("org_groups_count", orgInfo.getGroupsCount());
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Toggles the window spinner and the accept item in opposite directions. It does nothing after
     * onDestroy.
     */
    private void showProgress(boolean isVisible) {
        if (!isDestroyed) {
            setSupportProgressBarIndeterminateVisibility(isVisible);
            acceptItem.setVisible(!isVisible);
        }
    }

    /**
     * Shared entry for both group-create paths. isIndependentGroup is true for every new form;
     * only a create-inside-organization request can clear it.
     */
    private void createGroup() {
        File picture;
        if (isNewAvatarCaptured) {
            picture = new File(PreferenceHelper.getAvatarPicPath());
        } else {
            picture = new File("");
        }
        showProgress(true);
        FlurryAgent.logEvent("Create Group");
        if (isIndependentGroup) {
            independentGroup(picture);
        } else {
            groupInsideOrganization(picture);
        }
    }

    /**
     * Sends name, description, postal code, country code and picture. Position 0 sends an empty
     * country. On success it opens the new group's details and finishes this screen.
     */
    private void independentGroup(File picture) {
        StudyspaceApp.getRequestQueue()
                .add(studySpaceApiProvider.createGroup(groupName.getText().toString(),
                        groupDesc.getText().toString(), organizationPostalCode.getText().toString(),
                        getCountryName(organizationCountries.getSelectedItemPosition()),
                        picture, new Response.Listener<GroupDetailsCollection>() {
                            @Override
                            public void onResponse(final GroupDetailsCollection o) {
                                isNewAvatarCaptured = false;
                                openGroupDetails(o.getInfo());
                                showProgress(false);
                                finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError volleyError) {
                                // Any error that carries a network response is passed to
                                // Utils.relogin. Errors without a response only hide the progress.
                                if (!isFinishing()) {
                                    if (volleyError.networkResponse != null) {
                                        Utils.relogin(NewGroupActivity.this, volleyError);
                                    }
                                }
                                showProgress(false);
                            }
                        })
        );
    }

    /**
     * Creates a group under the organization whose org_id came in the extras. It returns RESULT_OK
     * to the caller instead of opening details. No country is sent on this path.
     */
    private void groupInsideOrganization(File picture) {
        int id = data.getInt("org_id");
        StudyspaceApp.getRequestQueue()
                .add(studySpaceApiProvider.createGroupInsideOrganization(id, groupName.getText().toString(),
                        groupDesc.getText().toString(), picture, organizationPostalCode.getText().toString(),
                        new Response.Listener<GroupDetailsCollection>() {
                            @Override
                            public void onResponse(final GroupDetailsCollection response) {
                                isNewAvatarCaptured = false;
                                showProgress(false);
                                // A success response without group info counts as a failure and
                                // shows the create-group error. The form stays open.
                                if (response.getInfo() != null) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    if (!isDestroyed) {
                                        utils.showErrorDialog(NewGroupActivity.this, getString(R.string.create_group_error));
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError error) {
                                showProgress(false);
                                if (!isDestroyed) {
                                    if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                        Utils.relogin(NewGroupActivity.this, error);
                                    } else {
                                        utils.showErrorDialog(NewGroupActivity.this, getString(R.string.create_group_error));
                                    }
                                }
                            }
                        }));
    }

    /**
     * Fills the keys that the group edit path reads, such as group_title, group_avatar and
     * group_id. The success callback finishes this screen afterwards.
     */
    private void openGroupDetails(Group groupInfo) {
        Intent intent = new Intent(this, UserGroupDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", UserGroupsFragment.TYPE_GROUP);
        bundle.putString("group_title", groupInfo.getName());
        bundle.putString("group_desc", groupInfo.getDescription());
        bundle.putString("group_avatar", groupInfo.getPicture());
        bundle.putInt("group_members", groupInfo.getGroupMembersCount());
        bundle.putInt("org_id", groupInfo.getOrganizationId());
        bundle.putInt("group_id", groupInfo.getId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Resends every organization field for the org_id from the extras. The avatar is attached only
     * when a stored path exists and a new one was picked in this form. createOrgParams leaves out
     * the admin entry here because this path runs only in edit mode.
     */
    private void updateOrganization() {
        File photo;
        String path = PreferenceHelper.getAvatarPicPath();
        if (!TextUtils.isEmpty(path) && isNewAvatarCaptured) {
            photo = new File(path);
        } else {
            photo = new File("");
        }
        int id = data.getInt("org_id");
        showProgress(true);
        FlurryAgent.logEvent("Update Organization");
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.editOrganizationData(photo,
                id, createOrgParams(), new Response.Listener<OrganizationDetailsCollection>() {
                    @Override
                    public void onResponse(final OrganizationDetailsCollection o) {
                        isNewAvatarCaptured = false;
                        showProgress(false);
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Failure returns RESULT_CANCELED. Only errors that carry a network
                        // response go to Utils.relogin.
                        showProgress(false);
                        setResult(RESULT_CANCELED);
                        if (!isFinishing()) {
                            if (error.networkResponse != null) {
                                Utils.relogin(NewGroupActivity.this, error);
                            }
                        }
                    }
                }));
    }

    /**
     * Edits the group_id from the extras with name, description, postal code and country, using
     * the same avatar rule as updateOrganization.
     */
    private void updateGroup() {
        File photo;
        String path = PreferenceHelper.getAvatarPicPath();
        if (!TextUtils.isEmpty(path) && isNewAvatarCaptured) {
            photo = new File(path);
        } else {
            photo = new File("");
        }
        int id = data.getInt("group_id");
        showProgress(true);
        FlurryAgent.logEvent("Update Group");
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.editGroupData(photo,
                id, createGroupParams(), new Response.Listener<GroupDetailsCollection>() {
                    @Override
                    public void onResponse(final GroupDetailsCollection response) {
                        isNewAvatarCaptured = false;
                        showProgress(false);
                        // A success with group info returns RESULT_OK and finishes. A success
                        // without info only hides the progress and leaves the form open.
                        if (response.getInfo() != null) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // Every failure returns RESULT_CANCELED and shows a server-error toast.
                        // Errors that carry a network response also go to Utils.relogin.
                        showProgress(false);
                        setResult(RESULT_CANCELED);
                        if (!isDestroyed) {
                            Toast.makeText(NewGroupActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                            if (error.networkResponse != null) {
                                Utils.relogin(NewGroupActivity.this, error);
                            }
                        }
                    }
                }));
    }

    /**
     * Keys use the nested bracket form. The country key is left out when getCountryName yields
     * nothing; for example, spinner position 0 gives a map with only name, description and
     * zipcode.
     */
    private HashMap<String, String> createGroupParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("group[name]", groupName.getText().toString());
        map.put("group[description]", groupDesc.getText().toString());
        map.put("group[address_attributes][zipcode]", organizationPostalCode.getText().toString());
        String country = getCountryName(organizationCountries.getSelectedItemPosition());
        if (!TextUtils.isEmpty(country)) {
            map.put("group[address_attributes][country]", country);
        }
        return map;
    }

    /**
     * Unlike the group map, the country key is always present, even when position 0 leaves it
     * empty. The address keys put the inner bracket inside the outer one. The admin entry naming
     * the current user is added only when creating.
     */
    private HashMap<String, String> createOrgParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("organization[name]", groupName.getText().toString());
        map.put("organization[description]", groupDesc.getText().toString());
        map.put("organization[email]", organizationEmail.getText().toString());
        map.put("organization[website]", organizationWebsite.getText().toString());
        map.put("organization[phone]", organizationPhone.getText().toString());
        map.put("organization[address_attributes[address1]]", organizationAddress1.getText().toString());
        map.put("organization[address_attributes[address2]]", organizationAddress2.getText().toString());
        map.put("organization[address_attributes[city]]", organizationCity.getText().toString());
        map.put("organization[address_attributes[state]]", organizationStateProvince.getText().toString());
        map.put("organization[address_attributes[zipcode]]", organizationPostalCode.getText().toString());
        map.put("organization[subdomain]", subdomainName.getText().toString());
        map.put("organization[address_attributes[country]]", getCountryName(organizationCountries.getSelectedItemPosition()));
        if (!isEditMode) {
            map.put("organization[organization_admins_attributes][0][user_id]", PreferenceHelper.getUserId());
        }
        return map;
    }


    /**
     * Position 0 maps to an empty name instead of countriesAlpha2[0]. Any other position indexes
     * countriesAlpha2 directly, so the list must already be loaded. For example, position 3
     * returns the fourth code.
     */
    private String getCountryName(int selectedItemPosition) {
        String name = "";
        if (selectedItemPosition != 0) {
            name = countriesAlpha2.get(selectedItemPosition);
        }
        return name;
    }

    @Override
    protected void onDestroy() {
        // Marks the screen as gone for showProgress and the request callbacks, which skip view
        // work afterwards.
        isDestroyed = true;
        super.onDestroy();
    }

    /**
     * Fills the existing lists in place rather than replacing them, then selects the saved country
     * again, which initializeUi could not map while the lists were empty. When org_country is
     * absent, getCountryPosition returns 0 and the selection goes to position 0.
     */
    private UserProfileFragment.IOnCountriesListReady onCountriesListReady = new UserProfileFragment.IOnCountriesListReady() {
        @Override
        public void onReady(final ArrayList<String> countries, final ArrayList<String> countryAlpha2Names) {
            countriesAlpha2.clear();
            countriesAlpha2.addAll(countryAlpha2Names);
            countriesList.clear();
            countriesList.addAll(countries);
            organizationCountries.setSelection(getCountryPosition(data.getString("org_country")));
        }
    };
}
