/*
 * Shows and edits the signed-in user's profile. The form is filled first from the local database
 * and then from the server, and the avatar can be replaced from the camera or the gallery. A
 * separate dialog collects a password change, and text watchers keep email and password validity
 * flags current as the user types; these flags gate both the dialog's accept button and the save
 * item in the options menu. Saving posts the form fields, the password values kept from the dialog
 * and the avatar file in one request, then writes the returned profile to the database. The
 * country spinner is filled asynchronously, so the profile's country code is remembered and
 * applied when the list arrives.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.ParseEditProfileError;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.UserInfo;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UserProfileFragment extends Fragment implements StudySpaceApiConstants {

    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText confirmEmail;
    private EditText address;
    private EditText city;
    private EditText stateProvince;
    private EditText postalCode;
    private Spinner countries;
    private EditText phone;
    private ImageView userAvatar;
    /**
     * Static, so it is shared by every instance and outlives the fragment. It is set when a photo
     * is picked and cleared on cancel, on an offline save attempt, or when a save request is sent.
     * While it is set, profile refreshes show the locally stored picture instead of the server
     * avatar.
     */
    public static boolean isNewPhotoCaptured = false;
    private StudySpaceApiProvider studySpaceApiProvider;
    private Utils utils;
    //content for change pass dialog
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button btnOk;
    private MenuItem acceptButton;

    /**
     * Parallel lists filled by the countries callback: index i of countriesList is the spinner
     * label and index i of countriesAlpha2 is the code sent to and received from the server.
     */
    private ArrayList<String> countriesList = new ArrayList<>();
    private ArrayList<String> countriesAlpha2 = new ArrayList<>();

    /**
     * Country code from the last profile shown, kept so the countries callback can select it if
     * the list arrives after the profile.
     */
    private String country;
    /**
     * Validity flags written only by the text watchers; the dialog's accept button and
     * isEverythingGood read them instead of rechecking the text.
     */
    private boolean confirmedPass;
    private boolean newPassValid;
    private boolean isEmailValid;
    private boolean isEmailConfirmed;
    /**
     * Password values copied from the dialog only when it is accepted with all three flags true.
     * They stay null until then, and createInfo sends them as they stand.
     */
    private String oldPass;
    private String newPass;
    private String confirmNewPass;
    private boolean oldPassValid = false;

    /**
     * Inflated separately from the main layout and attached to the dialog in onActivityCreated, so
     * its fields exist before the dialog is first shown.
     */
    private View changePassContent;

    private PopupMenu popupMenu;
    private AlertDialog changePassDialog;
    private CheckBox showPassword;
    private Button btnCancel;
    private Button btnChangePassword;

    private DatabaseHelper dbHelper;

    /**
     * Shared by the dialog buttons, the avatar and the change-password button, and dispatched on
     * the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel_change_pass:
                    changePassDialog.dismiss();
                    break;
                case R.id.btn_accept_change_pass:
                    // Accepting only stores the values and closes the dialog; nothing is sent
                    // until the profile is saved from the options menu.
                    if (newPassValid && confirmedPass && oldPassValid) {
                        oldPass = oldPassword.getText().toString();
                        newPass = newPassword.getText().toString();
                        confirmNewPass = confirmPassword.getText().toString();
                        changePassDialog.dismiss();
                    } else {
                        // Lists only the failed checks. For example, a long enough current
                        // password with a 4-character new one gives the short-new-password text,
                        // then "; ", then the not-confirmed text, because a short new password
                        // also clears confirmedPass.
                        String errMessage = (oldPassValid ? "" : getString(R.string.current_pass_is_short) + "; ")
                                 + (newPassValid ? "" : getString(R.string.short_new_password) + "; ")
                                 + (confirmedPass ? "" : getString(R.string.not_confirmed_new_pass));
                        Toast.makeText(getActivity(), errMessage, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.user_avatar:
                    popupMenu.show();
                    break;
                case R.id.btn_user_profile_change_pass:
                    showChangePasswordDialog();
                default:
                    break;
            }
        }
    };

    /**
     * Replaces the list contents rather than the list objects, so code holding these lists keeps
     * working. It then reapplies the remembered country, which covers a profile loaded before the
     * countries arrived.
     */
    private IOnCountriesListReady onCountriesListReady = new IOnCountriesListReady() {
        @Override
        public void onReady(ArrayList<String> countries, ArrayList<String> countryAlpha2Names) {
            countriesAlpha2.clear();
            countriesAlpha2.addAll(countryAlpha2Names);
            countriesList.clear();
            countriesList.addAll(countries);
            setCountry(country);
        }
    };


    /**
     * Options menu is enabled here so the accept item from onCreateOptionsMenu appears. A retained
     * instance keeps the validity flags and the stored passwords across configuration changes.
     */
    public static UserProfileFragment newInstance() {
        UserProfileFragment fragment = new UserProfileFragment();
        fragment.setHasOptionsMenu(true);
        fragment.setRetainInstance(true);
        return fragment;
    }

    public UserProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API provider and the database helper are shared instances; Utils is created per
        // fragment.
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        utils = new Utils();
        dbHelper = DatabaseHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);
        // Inflated with the container only for layout parameters; it is not attached to it.
        changePassContent = inflater.inflate(R.layout.change_password_layout, container, false);
        btnOk = (Button) changePassContent.findViewById(R.id.btn_accept_change_pass);
        btnCancel = (Button) changePassContent.findViewById(R.id.btn_cancel_change_pass);
        showPassword = (CheckBox) changePassContent.findViewById(R.id.cb_view_password);
        oldPassword = (EditText) changePassContent.findViewById(R.id.et_old_pass);
        newPassword = (EditText) changePassContent.findViewById(R.id.et_new_pass);
        confirmPassword = (EditText) changePassContent.findViewById(R.id.et_confirm_new_pass);
        initializeUi(rootView);
        // Starts the country load for the spinner; the result arrives later through
        // onCountriesListReady.
        utils.asyncGetCountries(countries, onCountriesListReady);
        return rootView;
    }

    private void initializeUi(View rootView) {
        firstName = (EditText) rootView.findViewById(R.id.et_user_name);
        lastName = (EditText) rootView.findViewById(R.id.et_user_last_name);
        email = (EditText) rootView.findViewById(R.id.et_user_email);
        confirmEmail = (EditText) rootView.findViewById(R.id.et_confirm_email);
        userAvatar = (ImageView) rootView.findViewById(R.id.user_avatar);
        address = (EditText) rootView.findViewById(R.id.et_user_address);
        city = (EditText) rootView.findViewById(R.id.et_user_city);
        stateProvince = (EditText) rootView.findViewById(R.id.et_user_province);
        postalCode = (EditText) rootView.findViewById(R.id.et_user_postal_code);
        countries = (Spinner) rootView.findViewById(R.id.user_countries);
        phone = (EditText) rootView.findViewById(R.id.et_user_phone);
        btnChangePassword = (Button) rootView.findViewById(R.id.btn_user_profile_change_pass);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onCreateView because the popup and the dialog need the
        // activity and the views created above.
        popupMenu = new PopupMenu(getActivity(), userAvatar);
        popupMenu.inflate(R.menu.change_avatar_menu);
        changePassDialog = createChangePassDialog();
        // Zero spacing lets the custom layout fill the dialog.
        changePassDialog.setView(changePassContent, 0, 0, 0, 0);
        btnOk.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        userAvatar.setOnClickListener(clickListener);
        // Setting the transformation method to null shows the plain text; reapplying
        // PasswordTransformationMethod masks the three fields again.
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    oldPassword.setTransformationMethod(null);
                    newPassword.setTransformationMethod(null);
                    confirmPassword.setTransformationMethod(null);
                } else {
                    oldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        btnChangePassword.setOnClickListener(clickListener);
        // The watchers are registered before any profile is loaded. Filling the email fields from
        // the profile therefore also sets isEmailValid and isEmailConfirmed.
        emailValidation();
        passwordValidation();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.take_new_photo:
                        utils.pickPhoto(UserProfileFragment.this, 2, 0);
                        break;
                    case R.id.select_photo_from_gallery:
                        utils.pickPhoto(UserProfileFragment.this, 2, 1);
                        break;
                }
                // Returning false leaves the click unconsumed; the photo is handled later in
                // onActivityResult.
                return false;
            }
        });
        // The cached profile is shown first, and the server copy overwrites it when the response
        // comes back.
        getUserProfileFromDb();
        updateUserProfileFromInternet();
    }

    private AlertDialog createChangePassDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.create();
    }

    private void getUserProfileFromDb() {
        dbHelper.getUserById(Integer.valueOf(PreferenceHelper.getUserId()), new DataBaseInteractionInterface<UserInfo>() {
            @Override
            public void onResponseFromDb(UserInfo userInfo) {
                updateUI(userInfo);
            }
        });
    }

    private void updateUserProfileFromInternet() {
        // Offline, no request is made and the cached profile stays on screen.
        if (utils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.getCurrentUserProfile(
                    new Response.Listener<UserInfo>() {
                        @Override
                        public void onResponse(UserInfo response) {
                            // The response can come back after the fragment is detached, when its
                            // views must not be touched.
                            if(isAdded()){
                            updateUI(response);}
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network response means the server replied with an error status, so
                            // a relogin is attempted; errors with no response, such as a timeout,
                            // are only logged.
                            if (error.networkResponse != null) {
                                Utils.relogin(getActivity(), error);
                            }
                            Log.e("updateUserProfileFromInternet", error.toString());
                        }
                    }));

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment returns to the foreground, so changes made elsewhere are
        // picked up.
        updateUserProfileFromInternet();
    }

    private void updateUI(UserInfo userInfo) {
        // Stored before setCountry so the countries callback can apply it if the country list is
        // not ready yet.
        country = userInfo.getCountry();
        firstName.setText(userInfo.getFirstName());
        lastName.setText(userInfo.getLastName());
        email.setText(userInfo.getEmail());
        confirmEmail.setText(userInfo.getEmail());
        setAvatar(userInfo.getAvatarLink());
        address.setText(userInfo.getAddress());
        city.setText(userInfo.getCity());
        stateProvince.setText(userInfo.getStateProvince());
        // An empty postal code is treated as missing and leaves the field as it was. The phone
        // below is handled the same way.
        if (!TextUtils.isEmpty(userInfo.getPostalCode())) {
            postalCode.setText(userInfo.getPostalCode());
        }
        setCountry(userInfo.getCountry());
        if (!TextUtils.isEmpty(userInfo.getPhone())) {
            phone.setText(userInfo.getPhone());
        }
        // An avatar picked but not yet saved takes precedence, so a refresh from the server does
        // not replace it on screen.
        if (isNewPhotoCaptured) {
            setAvatar(PreferenceHelper.getAvatarPicPath());
        } else {
            loadAvatar(userInfo.getAvatarLink());
        }
    }

    private void loadAvatar(String path){
    // The avatar link is a relative path and is joined to a fixed host before loading.
    StudyspaceApp.getImageLoader().get("https://app.example" + path, new ImageLoader.ImageListener() {
        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            Bitmap bitmap = response.getBitmap();
            // The image loader can call back first with no bitmap while the image is still
            // loading, so only a real bitmap is shown.
            if (bitmap != null) {
                userAvatar.setImageBitmap(bitmap);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only an HTTP error response triggers a relogin, and only while the fragment is
            // attached.
            if(isAdded() && error.networkResponse != null){
                Utils.relogin(getActivity(), error);
            }
        }
    });
}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void setCountry(String countryFromServer) {
        // Does nothing when the list has not arrived or the code is empty. The list is searched
        // linearly, and the first match selects the spinner item at the same index; for example, a
        // code found at index 5 selects item 5.
        if (countriesAlpha2 != null && countriesAlpha2.size() > 0 && !TextUtils.isEmpty(countryFromServer)) {
            for (int i = 0; i < countriesAlpha2.size(); i++) {
                String s = countriesAlpha2.get(i);
                if (s.equals(countryFromServer)) {
                    countries.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * A null path leaves the current image unchanged.
     */
    private void setAvatar(String avatarPicPath) {
        if (avatarPicPath != null) {
            utils.setImageFromPath(userAvatar, avatarPicPath);
        }

    }

    @Override
    @TargetApi(19)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 reads the new picture from the stored avatar path; code 1 reads it from
        // the URI returned by the gallery.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    isNewPhotoCaptured = true;
                    utils.setImageFromPath(userAvatar, PreferenceHelper.getAvatarPicPath());
                    break;
                case 1:
                    // pictures that only exist online cannot be used as an avatar
                    if (data != null && !data.getData().toString().contains("/picasa/item/")) {
                        isNewPhotoCaptured = true;
                        utils.setImageFromUri(userAvatar, data.getData());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.online_picture_error),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            isNewPhotoCaptured = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.accept_menu, menu);
        // Kept so showProgressBarIndeterminate can hide the accept item while a save is running.
        acceptButton = menu.findItem(R.id.accept_changes);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Turns off the activity's progress indicator when the fragment leaves, so it does not
        // keep spinning after the save is abandoned.
        showProgressBarIndeterminate(false);
    }

    /**
     * Clears both the stored values and the dialog fields, so the next save does not send the old
     * password again.
     */
    private void clearPasswordForms() {
        oldPass = "";
        newPass = "";
        confirmNewPass = "";
        oldPassword.setText("");
        newPassword.setText("");
        confirmPassword.setText("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.accept_changes) {
            // Offline, the save is refused and the pending photo flag is dropped, but the item
            // still counts as handled.
            if (!utils.isOnline(getActivity())) {
                isNewPhotoCaptured = false;
                utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
                return result;
            }
            // On failed validation, isEverythingGood has already shown a dialog, and control falls
            // through to the superclass.
            if (isEverythingGood()) {
                // The avatar path from preferences is sent whether or not a new photo was picked;
                // an empty path becomes a File with an empty name.
                String path = PreferenceHelper.getAvatarPicPath();
                File photo;
                if (!TextUtils.isEmpty(path)) {
                    photo = new File(path);
                } else {
                    photo = new File("");
                }
                // The accept item is hidden while the request runs, which prevents a second save;
                // both callbacks bring it back.
                showProgressBarIndeterminate(true);
                isNewPhotoCaptured = false;
                StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.saveUserProfile(photo, createInfo(),
                        new Response.Listener<UserInfo>() {
                            @Override
                            public void onResponse(UserInfo userInfo) {
                                // The form is cleared as soon as the server accepts. The progress
                                // indicator stays on until the database write has finished.
                                clearPasswordForms();
                                dbHelper.updateUserInfo(userInfo, new DataBaseInteractionInterface<Boolean>() {
                                    @Override
                                    public void onResponseFromDb(Boolean isDone) {
                                        // The database callback can arrive after the fragment is
                                        // gone, so the toast and the indicator change are skipped
                                        // then.
                                        if(isAdded() && getActivity() != null) {
                                            Toast.makeText(getActivity(), R.string.profile_updated, Toast.LENGTH_SHORT).show();
                                            showProgressBarIndeterminate(false);
                                        }
                                    }
                                });
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        if (isAdded()) {
                            showProgressBarIndeterminate(false);
                            // An unauthorized status triggers a relogin; any other failure is
                            // turned into readable text by ParseEditProfileError and shown in a
                            // dialog.
                            if (error.networkResponse != null && error.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                Utils.relogin(getActivity(), error);
                            } else {
                                showErrorDialog(new ParseEditProfileError(getActivity()).parseVolleyError(error));
                            }
                            Log.d("MTP", error.toString());
                        }
                    }
                }));
                return result;
            }
        }
        result = super.onOptionsItemSelected(item);
        return result;
    }

    private void showErrorDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .create().show();
    }

    /**
     * Assumes the host activity is an ActionBarActivity. While show is true, the activity's
     * indeterminate indicator is on and the accept item is hidden.
     */
    private void showProgressBarIndeterminate(boolean show) {
        ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(show);
        if (acceptButton != null) {
            acceptButton.setVisible(!show);
        }
    }

    /**
     * Keys follow the server's nested form style, with the address fields under
     * address_attributes.
     */
    private HashMap<String, String> createInfo() {
        HashMap<String, String> userProfileParams = new HashMap<>();
        userProfileParams.put("first_name", firstName.getText().toString());
        userProfileParams.put("last_name", lastName.getText().toString());
        userProfileParams.put("email_confirmation", confirmEmail.getText().toString());
        userProfileParams.put("email", email.getText().toString());
        userProfileParams.put("phone", phone.getText().toString());
        userProfileParams.put("address_attributes[address1]", address.getText().toString());
        userProfileParams.put("password", newPass);
        userProfileParams.put("password_confirmation", confirmNewPass);
        userProfileParams.put("current_password", oldPass);
        userProfileParams.put("address_attributes[zipcode]", postalCode.getText().toString());
        // The spinner position is used as an index into countriesAlpha2, which holds because both
        // lists are filled in the same order.
        userProfileParams.put("address_attributes[country]", getCountryName(countries.getSelectedItemPosition()));
        userProfileParams.put("address_attributes[city]", city.getText().toString());
        userProfileParams.put("address_attributes[state]", stateProvince.getText().toString());
        return userProfileParams;
    }

    private String getCountryName(int selectedItem) {
        String locale = "";
        // Position 0 is treated as no choice and gives an empty string, so the code stored at
        // index 0 is never sent.
        if (selectedItem != 0) {
            locale = countriesAlpha2.get(selectedItem);
        }
        return locale;
    }

    /**
     * The email flags come from the watchers, while names and postal code are checked here for
     * non-emptiness. Every failed check adds its own message after the general one, in a single
     * dialog.
     */
    private boolean isEverythingGood() {
        boolean isFirstOk = !firstName.getText().toString().isEmpty();
        boolean isLastOk = !lastName.getText().toString().isEmpty();
        boolean isEmailOk = isEmailValid;
        boolean isConfirmEmailOk = isEmailConfirmed;
        boolean isZipCodeOk = !TextUtils.isEmpty(postalCode.getText().toString());
        boolean result = isFirstOk && isLastOk
                && isEmailOk && isConfirmEmailOk && isZipCodeOk;
        if (!result) {
            String errorMessage = getString(R.string.fill_in_fields) + "\n" +
                    (isFirstOk ? "" : getString(R.string.first_name_invalid) + "; ") +
                    (isLastOk ? "" : getString(R.string.last_name_invalid) + "; ") +
                    (isEmailOk && isConfirmEmailOk ? "" : getString(R.string.email_invalid) + "; ") +
                    (isZipCodeOk ? "" : getString(R.string.empty_country_zip_code));
            utils.showErrorDialog(getActivity(), errorMessage);
        }
        return result;
    }

    private void passwordValidation() {
        oldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The only rule for the current password is a length of at least 6; its
                // correctness is left to the server.
                oldPassValid = (s.length() >= 6);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The confirmation flag is recomputed here as well, so editing the new password
                // after the confirmation keeps the pair in step. For example, new "secret1" with
                // confirmation "secret1" gives true; shortening new to "secret" keeps newPassValid
                // but sets confirmedPass to false.
                if (s.length() >= 6) {
                    newPassValid = true;
                    String conf = confirmPassword.getText().toString();
                    confirmedPass = conf.length() >= 6 && conf.equals(s.toString());
                } else {
                    newPassValid = false;
                    confirmedPass = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String confPass = s.toString();
                String newPass = newPassword.getText().toString();
                // The confirmation must be at least 6 characters and equal to the current new
                // password.
                confirmedPass = confPass.length() >= 6 && confPass.equals(newPass);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Email validity is computed on every change of the email field; the confirmation flag depends
     * on the email being valid.
     */
    private void emailValidation() {
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isEmailValid = utils.isValidEmail(s);
                if (isEmailValid) {
                    // While the confirmation is empty, isEmailConfirmed keeps its previous value.
                    // An invalid email also leaves it unchanged here, but the confirmation watcher
                    // clears it on its next edit.
                    if (!confirmEmail.getText().toString().equals("")) {
                        String conf = confirmEmail.getText().toString();
                        String email = s.toString();
                        isEmailConfirmed = conf.equals(email);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        confirmEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String confEmail = s.toString();
                String email = UserProfileFragment.this.email.getText().toString();

                isEmailConfirmed =  isEmailValid && confEmail.equals(email);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Previously accepted current password is put back into the dialog; the new-password fields
     * keep whatever they last held.
     */
    private void showChangePasswordDialog() {
        if (utils.isOnline(getActivity())) {
            if (!TextUtils.isEmpty(oldPass)) {
                oldPassword.setText(oldPass);
            }
            changePassDialog.show();
        } else {
            utils.showErrorDialog(getActivity(), getString(R.string.error_available_online_only));
        }
    }

    /**
     * Callback for the asynchronous country load: display names and codes arrive as two lists in
     * the same order.
     */
    public interface IOnCountriesListReady {
        void onReady(ArrayList<String> countries, ArrayList<String> countryAlpha2Names);
    }
}
