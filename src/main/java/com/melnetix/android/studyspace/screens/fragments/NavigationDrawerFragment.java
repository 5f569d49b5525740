/*
 * Fills the drawer list from two resource arrays through MenuDrawerAdapter and keeps the selected
 * position consistent between the list, the adapter and the saved state. Selections and requests
 * for server badge data go to the host activity through NavigationDrawerCallbacks, while the
 * stored badge counts come straight from DatabaseHelper. The host must call setUp to connect the
 * DrawerLayout and the action-bar toggle; until then a selection only moves the highlight and
 * notifies the activity, with no drawer to close.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.widgets.adapters.MenuDrawerAdapter;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer. The
 * activity must implement NavigationDrawerCallbacks. Position 0 is selected once the activity is
 * created, which shows the first screen; after recreation the saved position is selected again.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Set in onAttach and cleared in onDetach, so every use first checks it for null.
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Null until setUp, which is why onOptionsItemSelected checks it.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * The view that selectItem asks the DrawerLayout to close.
     */
    private View mFragmentContainerView;
    private MenuDrawerAdapter mAdapter;

    /**
     * Starts at 0, is restored in onCreate, is saved in onSaveInstanceState, and is updated by
     * every selection, including ones the activity makes itself.
     */
    private int mCurrentSelectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer toggle handles the home button through the options menu.
        setHasOptionsMenu(true);
        // Select either the default item (0) or the last selected item. Here rather than in
        // onCreate, so the screen's title comes after the activity's own in its onCreate.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root is the ListView itself, hence the direct cast.
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Labels and icons come from two separate arrays, which must line up by index for each row
        // to get its own icon.
        mAdapter = new MenuDrawerAdapter(getActivity(),
                getResources().getStringArray(R.array.menu_drawer_list),
                getResources().obtainTypedArray(R.array.menu_drawer_icons));
        mAdapter.setSelectedPosition(mCurrentSelectedPosition);
        mDrawerListView.setAdapter(mAdapter);
        // Both the list and the adapter are told the position, so the highlight is right before
        // any selection event happens.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Looks the container up in the activity's layout, so setUp only works after the activity
        // has set its content view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // getActionBar casts the host to ActionBarActivity; any other kind of host throws here.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the proper interactions between the navigation
        // drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment has detached, when getActivity would
                // return null.
                if (!isAdded()) {
                    return;
                }
                // calls onCreateOptionsMenu, which restores the screen's title
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Every opening asks the activity to refresh all three badges from the server.
                updateBadges();
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Matches the toggle icon to the drawer's actual open or closed state once the
                // layout has restored it.
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The stored counts show at once; the activity then refreshes them from the server.
        getMessagesCount();
        getSurveysCount();
        getNewUserCount();
        updateBadges();
    }

    private void updateBadges() {
        // Skipped while detached; otherwise all three server refreshes are requested together.
        if (mCallbacks != null) {
            mCallbacks.updateMessagesInfo();
            mCallbacks.updateSurveysInfo();
            mCallbacks.updateGroupMembersInfo();
        }
    }

    private void selectItem(int position) {
        setAdapterSelectedPosition(position);
        // Before setUp there is no DrawerLayout; this happens on the first selection if
        // onActivityCreated runs before the host calls setUp.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            // The activity shows the screen for the position; this is the only place a drawer
            // selection reaches it.
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Moves the highlight to a screen the activity opened by itself.
     */
    public void setAdapterSelectedPosition(int position) {
        // Unlike selectItem, this does not call back into the activity, so it moves the highlight
        // without opening the screen a second time.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mAdapter != null) {
            mAdapter.setSelectedPosition(position);
            // Redrawing the rows lets the adapter move its highlight to the new position.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the new-messages badge from the database.
     */
    public void getMessagesCount() {
        // The count arrives asynchronously through the callback; by then the fragment may have
        // detached or have no adapter yet, so both are checked.
        DatabaseHelper.getInstance(getActivity()).getNewMessagesCount(
                new DataBaseInteractionInterface<Integer>() {
                    @Override
                    public void onResponseFromDb(Integer count) {
                        if (isAdded() && mAdapter != null) {
                            mAdapter.updateMessagesCount(count);
                        }
                    }
                });
    }

    /**
     * Reloads the new-surveys badge from the database.
     */
    public void getSurveysCount() {
        if (mAdapter != null) {
            // Unlike the message count, this one is read synchronously.
            mAdapter.updateSurveysCount(DatabaseHelper.getInstance(getActivity()).getNewSurveysCount());
        }
    }

    /**
     * Reloads the new-members badge of the groups entry from the database.
     */
    public void getNewUserCount() {
        if (mAdapter != null) {
            mAdapter.updateNewUsersCount(DatabaseHelper.getInstance(getActivity()).getNewUsersCount());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the interface the host has to implement.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the item first and returns true when it consumed it, such as the home
        // button opening or closing the drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);

        /**
         * Called when the new-surveys badge needs the server's data.
         */
        void updateSurveysInfo();

        /**
         * Called when the new-messages badge needs the server's data.
         */
        void updateMessagesInfo();

        /**
         * Called when the new-members badge needs the server's data.
         */
        void updateGroupMembersInfo();
    }
}
