/*
 * A list fragment reused for organizations, groups or books, chosen by the type given to
 * newInstance. newInstance also supplies the adapter and the fragment that receives clicks. Item
 * clicks are passed on by type, as a position, to that fragment's IOnListItemClick method. It also
 * hosts a loading spinner and a search button whose visibility can be set before or after the view
 * exists.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.screens.activities.MainActivity;

public class GroupsListFragment extends ListFragment {

    private IOnListItemClick onListItemClick;
    private ListAdapter listAdapter;
    private int type;
    private ProgressBar progressBar;
    private LinearLayout searchLayout;
    /**
     * Defaults to true, so the spinner shows until a caller hides it; searchBtnVis defaults to
     * hidden.
     */
    private boolean progressVisibility = true;
    private boolean searchBtnVis = false;

    public GroupsListFragment() {

    }

    public static GroupsListFragment newInstance(Fragment fragment, ListAdapter adapter,
                                                 int typeOfList) {
        GroupsListFragment groupsListFragment = new GroupsListFragment();
        // The given fragment is cast to IOnListItemClick here, so a fragment that does not
        // implement it throws ClassCastException at creation.
        groupsListFragment.onListItemClick = (IOnListItemClick) fragment;
        groupsListFragment.listAdapter = adapter;
        groupsListFragment.type = typeOfList;
        return groupsListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_fragment_layout, container, false);
        // ListFragment keeps this adapter and binds it to its list view once that view is
        // available.
        setListAdapter(listAdapter);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progressBar);
        Button btnSearchGroups = (Button) rootView.findViewById(R.id.btn_search_groups);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.ll_search_group_container);
        btnSearchGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearchFragment();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A transparent cache colour hint keeps the list background from being painted over with
        // a solid colour while scrolling.
        getListView().setCacheColorHint(Color.TRANSPARENT);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the stored visibility values to the new view.
        progressBar.setVisibility(progressVisibility ? View.VISIBLE : View.GONE);
        setSearchBtnVisibility(searchBtnVis);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // type: 0 - organizations, 1 - groups, 2 - books
        switch (type) {
            case UserGroupsFragment.TYPE_ORGANIZATION:
                onListItemClick.onOrganizationClick(position);
                break;
            case UserGroupsFragment.TYPE_GROUP:
                onListItemClick.onGroupClick(position);
                break;
            case SearchFragment.TYPE_BOOKS:
                onListItemClick.onBookClick(position);
                break;
            // Any other type leaves the click without effect.
            default:
                break;
        }
    }

    /**
     * The value is remembered and applied again in onActivityCreated, each time the view is made;
     * while the fragment is added, it is also shown at once.
     */
    public void setProgressBarVisibility(boolean value) {
        progressVisibility = value;
        if (isAdded()) {
            progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same pattern as setProgressBarVisibility: the value is stored for onActivityCreated and
     * applied at once only while the fragment is added.
     */
    public void setSearchBtnVisibility(boolean isVisible) {
        searchBtnVis = isVisible;
        if (isAdded()) {
            searchLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The cast requires MainActivity as the host; the search screen is opened by its SCREEN_SEARCH
     * id.
     */
    private void openSearchFragment() {
        ((MainActivity) getActivity()).openFragment(MainActivity.SCREEN_SEARCH);
    }

    public interface IOnListItemClick {
        void onOrganizationClick(int position);

        void onGroupClick(int position);

        void onBookClick(int position);
    }


}
