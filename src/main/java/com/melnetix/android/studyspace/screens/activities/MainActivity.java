/*
 * Hosts the app's main screen. A navigation drawer position picks the fragment shown in the
 * container, and the survey list and message inbox are refreshed in the background. On creation it
 * sets up the database helper, the API provider and a broadcast receiver for refresh intents. If
 * Google Play Services is present, it then reuses a stored GCM registration ID or obtains a new
 * one, and posts it to the server. Requests go through the shared Volley queue, and results are
 * written through the database helper. The drawer and the visible fragment are then told to
 * reload, unless the activity has been destroyed; inbox loading carries its page number and
 * running total in fields between requests.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.Window;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.MessagesCollection;
import com.melnetix.android.studyspace.objects.Survey;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.AboutFragment;
import com.melnetix.android.studyspace.screens.fragments.MessagesFragment;
import com.melnetix.android.studyspace.screens.fragments.NavigationDrawerFragment;
import com.melnetix.android.studyspace.screens.fragments.PurchaseHistoryFragment;
import com.melnetix.android.studyspace.screens.fragments.SearchFragment;
import com.melnetix.android.studyspace.screens.fragments.ShareFragment;
import com.melnetix.android.studyspace.screens.fragments.StudyFragment;
import com.melnetix.android.studyspace.screens.fragments.SurveysListFragment;
import com.melnetix.android.studyspace.screens.fragments.UserGroupsFragment;
import com.melnetix.android.studyspace.screens.fragments.UserProfileFragment;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.socialize.Socialize;

import io.vov.vitamio.LibsChecker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Implements the drawer callbacks. Implementing StudySpaceApiConstants brings that interface's
 * constants into scope without qualification.
 */
public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, StudySpaceApiConstants {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * Action of the broadcast this activity listens for. A sender sets the INTENT_TYPE extra to
     * TYPE_MESSAGE or TYPE_SURVEY to choose which data is refreshed.
     */
    public static final String BROADCAST_REFRESH_INFO = "com.melnetix.android.studyspace.screens.REFRESH";
    public static final String INTENT_TYPE = "intent_type";
    public static final String TYPE_MESSAGE = "type_message";
    public static final String TYPE_SURVEY = "type_survey";
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Registration ID in use. connectToGCM sets it from preferences, and the registration worker
     * thread sets it from GCM; postToken later reads it on the UI thread.
     */
    private String regId;

    /**
     * Created in registerReceiver during onCreate and unregistered in onDestroy, so the two calls
     * stay paired.
     */
    private BroadcastReceiver receiver;
    public StudySpaceApiProvider studySpaceApiProvider;
    private Context context;
    private GoogleCloudMessaging gcm;

    private Utils utils;
    public FragmentManager fragmentManager;

    /**
     * Drawer position of the search screen. switchFragments and onSectionAttached match on this
     * value, so search must stay at index 6 of the drawer list.
     */
    public static final int SCREEN_SEARCH = 6;

    //Database
    private DatabaseHelper dbHelper;
    //Inbox count
    private int messagesCount;
    //Remember, what inbox page is loading  now
    private int currentPage = 1;
    //If activity or fragment need info about surveys count;
    //If group was found and his user added to current group or new group created - we increase number of group members count
    public int surveysCount, newGroupUsersCount;
    /**
     * Set at the start of onDestroy. Volley and database callbacks check it so they don't look up
     * or touch fragments of an activity that has gone.
     */
    private boolean isDestroyed = false;

    /**
     * Exposes the shared DatabaseHelper instance created in onCreate.
     */
    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelper = DatabaseHelper.getInstance(this);
        utils = new Utils();

        fragmentManager = getSupportFragmentManager();
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();

        // Must come before setContentView, because window features can only be requested before
        // content is added to the window.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);

        registerReceiver();
        context = getApplicationContext();

        // The drawer fragment is declared in the layout, so it can only be found after
        // setContentView has run.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout)
        );

        // Check device for Play Services APK.
        if (checkPlayServices()) {
            // If this check succeeds, proceed with normal processing.
            connectToGCM();
        }
        LibsChecker.checkVitamioLibs(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are forwarded, and only when a StudyFragment fills the
        // container; other fragments get nothing from here.
        if(resultCode == RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(
                    R.id.container);
            if (fragment instanceof StudyFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Decides between reusing and registering. A stored ID that is valid for the current version
     * is posted to the server at once. An empty ID starts registration only when online, so an
     * offline device stays unregistered until the next onCreate.
     */
    private void connectToGCM() {
        gcm = GoogleCloudMessaging.getInstance(this);
        regId = getRegistrationId(context);

        if (TextUtils.isEmpty(regId)) {
            if (utils.isOnline(this)) {
                registerInBackground();
            }
        } else {
            postToken(regId);
        }
    }

    private void registerReceiver() {
        // The INTENT_TYPE extra picks the refresh. TYPE_MESSAGE goes through updateMessagesInfo,
        // which checks connectivity first. TYPE_SURVEY calls updateSurveysListFromInternet
        // directly, with no connectivity check. Missing extras or an unknown type cause nothing
        // but the log line.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    String type = extras.getString(INTENT_TYPE);

                    if (type != null) {
                        switch (type) {
                            case TYPE_MESSAGE:
                                updateMessagesInfo();
                                break;
                            case TYPE_SURVEY:
                                updateSurveysListFromInternet();
                                break;

                        }
                    }
                }

                Log.d(MainActivity.class.getSimpleName(), "Survey broadcast received");
            }

        };

        IntentFilter filter = new IntentFilter(BROADCAST_REFRESH_INFO);
        // Registered against this activity, so the receiver lives until onDestroy unregisters it.
        registerReceiver(receiver, filter);

    }

    /**
     * Queues the request that uploads the registration ID, and success only logs the first element
     * of the result. On an error that carries an HTTP response, while the activity isn't
     * finishing, Utils.relogin gets the error. The body is then decoded with the charset from the
     * headers and logged. Errors without a response only print the stack trace.
     */
    private void postToken(String regid) {

        StudyspaceApp.getRequestQueue().add(
                studySpaceApiProvider.postGcmToken(regid, new Response.Listener<boolean[]>() {
                    @Override
                    public void onResponse(boolean[] result) {
                        Log.d(MainActivity.class.getSimpleName(), String.valueOf(result[0]));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        NetworkResponse response = volleyError.networkResponse;
                        if (response != null && !MainActivity.this.isFinishing()) {
                            Utils.relogin(MainActivity.this, volleyError);
                            String json;

                            try {
                                json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                Log.d(MainActivity.class.getSimpleName(), json);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
        );

    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        // A stored ID counts only if it was saved under the current versionCode. For example, an
        // ID saved at version 12 and read at version 13 yields "". connectToGCM then registers
        // again, and storeRegistrationId overwrites both stored values.
        String registrationId = PreferenceHelper.getGcmRegId();

        if (TextUtils.isEmpty(registrationId)) {
            Log.i(MainActivity.class.getSimpleName(), "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = PreferenceHelper.getAppVersion();
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(MainActivity.class.getSimpleName(), "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // A NameNotFoundException for the app's own package name is rethrown as an unchecked
        // RuntimeException, so callers need no handling.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the shared preferences.
     */
    private void registerInBackground() {
        // gcm.register blocks on the network, so it runs on a worker thread. The order is:
        // register, post the ID through the UI thread, then persist it. If register throws
        // IOException, nothing is posted or stored, so the next launch tries again; the result
        // message is logged on the UI thread in onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // Normally already set by connectToGCM. Otherwise an instance is fetched with
                    // the application context.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regId = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regId;

                    // Send the registration ID to the server.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d(MainActivity.class.getSimpleName(), msg);
            }
        }.execute();
    }

    /**
     * Unregistering blocks on the network, so it runs on a worker thread. An IOException is only
     * printed, and logout continues either way.
     */
    private void unregisterGcmInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // gcm is null where the Play Services check failed; there is no service to leave then.
                    if (gcm != null) {
                        gcm.unregister();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Sends the registration ID to the server on the UI thread.
     */
    private void sendRegistrationIdToBackend() {
        // Volley requests are queued from the UI thread, so the post is moved there from the
        // worker thread. It reads the regId field when it runs, after register has assigned it.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postToken(regId);
            }
        });
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The versionCode saved next to the ID is what getRegistrationId compares on later
        // launches.
        final int appVersion = getAppVersion(context);
        Log.i(MainActivity.class.getSimpleName(), "Saving regId on app version " + appVersion);
        PreferenceHelper.setGcmRegId(regId);
        PreferenceHelper.setAppVersion(appVersion);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true only keeps the menu callback and reapplies the
        // title.
        restoreActionBar();
        return true;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        switchFragments(position);
    }

    @Override
    public void updateSurveysInfo() {
        // Drawer callback: fetches surveys only when the device is online.
        if (utils.isOnline(this)){
            updateSurveysListFromInternet();
        }
    }

    @Override
    public void updateMessagesInfo() {
        if (utils.isOnline(this)){
            // currentPage is 1 between loads, because the last page of each load resets it.
            updateMessagesInboxFromInternet(currentPage);
        }
    }

    /**
     * Drawer callback that does nothing here.
     */
    @Override
    public void updateGroupMembersInfo() {

    }

    /**
     * Maps a drawer position to a fragment. onSectionAttached runs before the switch, so the title
     * changes even when an offline screen returns early. Positions 5, 6 and 8 need the network;
     * offline they show an error and keep the current fragment. Position 9 opens the logout
     * confirmation instead of replacing anything.
     */
    private void switchFragments(int position){
        //set this flag to false if user open not "profile" fragment
        if(position != 1){
            // Static flag on the profile screen, cleared whenever any other position is opened.
            UserProfileFragment.isNewPhotoCaptured = false;
        }
        // update the main content by replacing fragments
        Fragment mFragment = null;
        onSectionAttached(position);

        if (fragmentManager != null) {
            switch (position) {
                case 0:
                    mFragment = StudyFragment.newInstance();
                    break;
                case 1:
                    mFragment = UserProfileFragment.newInstance();
                    break;
                case 2:
                    mFragment = UserGroupsFragment.newInstance();
                    break;
                case 3:
                    // Passes the inbox total from the last load, or the value set through
                    // updateInboxCount.
                    mFragment = MessagesFragment.newInstance(messagesCount);
                    break;
                case 4:
                    mFragment = SurveysListFragment.newInstance();
                    break;
                case 5:
                    if (utils.isOnline(this)) {
                        mFragment = PurchaseHistoryFragment.newInstance();
                    } else {
                        utils.showErrorDialog(this, getString(R.string.error_available_online_only));
                        return;
                    }
                    break;
                case SCREEN_SEARCH:
                    if (utils.isOnline(this)) {
                        mFragment = SearchFragment.newInstance();
                    } else {
                        utils.showErrorDialog(this, getString(R.string.error_available_online_only));
                        return;
                    }
                    break;
                case 7:
                    mFragment = AboutFragment.newInstance();
                    break;
                case 8:
                    if (utils.isOnline(this)) {
                        mFragment = ShareFragment.newInstance();
                    } else {
                        utils.showErrorDialog(this, getString(R.string.error_available_online_only));
                        return;
                    }
                    break;
                case 9:
                    logout();
                    return;
            }

            // commitAllowingStateLoss lets the replacement proceed even after state has been
            // saved, at the price that it may not be restored.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, mFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Work runs only on the positive button. It clears the temporary user info, starts GCM
     * unregistration and clears the Socialize session cache, printing any exception. The finally
     * block makes sure LoginActivity is started even if clearing the cache throws. This activity
     * then finishes 400 ms later through a Handler on the main thread.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm_title))
                .setMessage(getString(R.string.confirm_text))
                .setPositiveButton(getString(R.string.confirm_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // logout and cleanup here
                        PreferenceHelper.clearTempUserInfo();
                        unregisterGcmInBackground();
                        try {
                            Socialize.getSocialize().clearSessionCache(MainActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 400);
                        }


                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel), null)
                .create()
                .show();
    }

    /**
     * Lets other screens navigate in code. The title is set before restoreActionBar shows it, the
     * drawer row is highlighted, and then the fragment is switched.
     */
    public void openFragment(int screen) {
        onSectionAttached(screen);
        restoreActionBar();

        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.setAdapterSelectedPosition(screen);
        }
        switchFragments(screen);
    }

    /**
     * The title defaults to the menu_drawer_list entry at this index, so number must be a valid
     * index or the array access throws. Position 2 overrides it with comment_my_groups. The
     * SCREEN_SEARCH case reads the same entry again, so its title equals the default.
     */
    public void onSectionAttached(int number) {
        mTitle = getResources().getStringArray(R.array.menu_drawer_list)[number];
        switch (number) {
            case 2:
                mTitle = getResources().getString(R.string.comment_my_groups);
                break;
            case SCREEN_SEARCH:
                mTitle = getResources().getStringArray(R.array.menu_drawer_list)[number];
                break;
        }
    }

    private void restoreActionBar() {
        // Applies standard navigation mode and shows mTitle as set by onSectionAttached.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /** Check the device to make sure it has the Google Play Services APK. */
    private boolean checkPlayServices() {
        // There are three outcomes. Success returns true. A recoverable error shows the dialog and
        // returns false, so GCM is skipped on this launch. Any other error finishes the activity.
        // Both failures leave gcm null, which unregisterGcmInBackground checks.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(MainActivity.class.getSimpleName(), "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy and before unregistering, so callbacks that arrive late
        // already see it.
        isDestroyed = true;
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Fetches surveys, then stores them with dbHelper.updateSurveysList. In the database callback,
     * unless destroyed, the drawer recounts surveys and a visible SurveysListFragment reloads.
     * Fragments are looked up fresh from the manager, since they may have been replaced while the
     * request ran. Errors without a network response are ignored; errors with one trigger relogin
     * and then the body is logged.
     */
    public void updateSurveysListFromInternet(){

        StudyspaceApp.getRequestQueue().add(
                studySpaceApiProvider.getSurveyList(
                        new Response.Listener<List<Survey>>() {
                            @Override
                            public void onResponse(List<Survey> response) {
                                dbHelper.updateSurveysList(response, new DataBaseInteractionInterface<Boolean>() {
                                    @Override
                                    public void onResponseFromDb(Boolean entity) {
                                        if(!isDestroyed){
                                            if(fragmentManager.findFragmentById(R.id.navigation_drawer) instanceof NavigationDrawerFragment){
                                                // Refreshes the cached drawer reference from the
                                                // fragment manager before using it.
                                                mNavigationDrawerFragment = (NavigationDrawerFragment)fragmentManager.findFragmentById(R.id.navigation_drawer);
                                                mNavigationDrawerFragment.getSurveysCount();
                                            }

                                            if(fragmentManager.findFragmentById(R.id.container) instanceof SurveysListFragment){
                                                SurveysListFragment surveysListFragment = (SurveysListFragment)fragmentManager.findFragmentById(R.id.container);
                                                surveysListFragment.loadSurveys();
                                            }
                                        }
                                    }
                                });
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String strError;
                                if(error.networkResponse!=null) {
                                    Utils.relogin(MainActivity.this, error);

                                    try {
                                        strError = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                        Log.d("Survey error", strError);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    Log.e(MainActivity.class.getSimpleName(), "updateSurveysListFromInternet() Error");
                                }
                            }
                        }
                )
        );
    }

    /**
     * Requests one page of inbox.json and stores it with dbHelper.updateMessages without waiting
     * for the database. A full page requests the next one; a shorter page ends the load, resets
     * currentPage to 1 and has the drawer recount. For example, pages of 30, 30 and 12 move
     * currentPage from 1 to 2 to 3 and messagesCount to 30, 60 and 72. The recursive call passes
     * currentPage, so the page argument and the field stay equal.
     */
    private void updateMessagesInboxFromInternet(final int page){
        StudyspaceApp.getRequestQueue().add(
                studySpaceApiProvider.getMessages("inbox.json",
                        new Response.Listener<MessagesCollection>() {
                            @Override
                            public void onResponse(MessagesCollection response) {
                                dbHelper.updateMessages(response, new DataBaseInteractionInterface<Boolean>() {
                                    @Override
                                    public void onResponseFromDb(Boolean entity) {
                                    }
                                });

                                int responseSize = response.getMessages().size();

                                // The first page replaces the count and later pages add to it, so
                                // the total covers only the current load.
                                if (currentPage == 1) {
                                    messagesCount = responseSize;
                                } else {
                                    messagesCount += responseSize;
                                }

                                // a full page means there may be more messages to load
                                if(responseSize == 30){
                                    currentPage++;
                                    updateMessagesInboxFromInternet(currentPage);
                                }else{
                                    currentPage = 1;
                                    if(!isDestroyed){
                                        if (fragmentManager.findFragmentById(R.id.navigation_drawer) instanceof NavigationDrawerFragment) {
                                            mNavigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentById(R.id.navigation_drawer);
                                            mNavigationDrawerFragment.getMessagesCount();
                                        }
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("MainActivity", "getMessagesInbox error");
                                // Relogin is attempted only while the activity is still running
                                // and the error carries an HTTP response.
                                if (!MainActivity.this.isFinishing() && (error.networkResponse != null)) {
                                    Utils.relogin(MainActivity.this, error);
                                }
                            }
                        },
                        page
                        )
        );
    }

    /**
     * Lets fragments overwrite the cached inbox count and pushes it into MessagesFragment when
     * that fragment is shown. switchFragments also hands this value to the next MessagesFragment
     * it creates.
     */
    public void updateInboxCount(int count){
        messagesCount = count;
        if(fragmentManager.findFragmentById(R.id.container) instanceof MessagesFragment){
            MessagesFragment messagesFragment = (MessagesFragment)fragmentManager.findFragmentById(R.id.container);
            messagesFragment.setInboxCount(messagesCount);
        }
    }
}
