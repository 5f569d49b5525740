/*
 * Shows a book's supplements on three tabbed pages: a TabHost draws the tab bar and a ViewPager
 * holds the pages. The tabs have empty content views; every page is a SupplementPageFragment, all
 * three built from one shared supplement list with the numbers 1, 2 and 3 in tab order. Selecting
 * a tab moves the pager to the same index and swiping the pager selects the same tab. Tabs are set
 * up before the supplements are read from the database in onActivityCreated, and nothing is
 * attached to the pager when the database returns null.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.collections.SupplementCollection;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.objects.Supplement;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.widgets.adapters.SupplementsPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplements Fragment.
 * <p/>
 * Showing supplements for respective category in respective tabs.
 */

public class BookSupplementsFragment extends Fragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    private static final String TAB_TAG_USER_MAT = "tab_user_mat";
    private static final String TAB_TAG_PROMO_MAT = "tab_promo_mat";
    private static final String TAB_TAG_LEADER_MAT = "tab_leader_mat";
    private int bookId;
    private ViewPager viewPager;
    private TabHost tabHost;
    /**
     * Shared by all three page fragments and refilled in place on each update.
     */
    private List<Supplement> supplementList = new ArrayList<>();
    private DatabaseHelper dbHelper;

    private SupplementsPagerAdapter adapter;

    public BookSupplementsFragment() {
    }

    public static BookSupplementsFragment newInstance(int bookId) {
        BookSupplementsFragment fragment = new BookSupplementsFragment();
        Bundle args = new Bundle();
        args.putInt("book_id_key", bookId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = DatabaseHelper.getInstance(getActivity());
        if (getArguments() != null) {
            // No default is given, so a missing argument leaves 0.
            bookId = getArguments().getInt("book_id_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_book_supplements,
                container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.supplements_pager);
        // A limit of 2 keeps all three pages alive at once, whichever is shown.
        viewPager.setOffscreenPageLimit(2);
        tabHost = (TabHost) rootView.findViewById(R.id.supplements_tabHost);
        tabHost.setOnTabChangedListener(this);
        viewPager.setOnPageChangeListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupTabs();
        SupplementCollection supplements = dbHelper.getSupplementsByBookId(bookId);
        if (supplements != null) {
            updateUI(supplements.getSupplements());
        }
    }

    /**
     * Setting Tabs at Supplements
     */
    private void setupTabs() {
        // setup() is needed before tabs can be added when the TabHost comes from a layout, not a
        // TabActivity. Tabs are added in the same order as the pager pages, so tab index and page
        // position match.
        tabHost.setup();
        View appearanceSubtab1 = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView title1 = (TextView) appearanceSubtab1.findViewById(android.R.id.title);
        title1.setText(getString(R.string.tab_user_materials));
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TAG_USER_MAT);
        tabSpec.setIndicator(appearanceSubtab1);
        tabSpec.setContent(new TabContentFactory(getActivity()));
        tabHost.addTab(tabSpec);

        View appearanceSubtab2 = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView title2 = (TextView) appearanceSubtab2.findViewById(android.R.id.title);
        title2.setText(getString(R.string.promo_materials));
        tabSpec = tabHost.newTabSpec(TAB_TAG_PROMO_MAT);
        tabSpec.setIndicator(appearanceSubtab2);
        tabSpec.setContent(new TabContentFactory(getActivity()));
        tabHost.addTab(tabSpec);

        View appearanceSubtab3 = LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator_holo, tabHost.getTabWidget(), false);
        TextView title3 = (TextView) appearanceSubtab3.findViewById(android.R.id.title);
        title3.setText(getString(R.string.tab_leader_materials));
        tabSpec = tabHost.newTabSpec(TAB_TAG_LEADER_MAT);
        tabSpec.setIndicator(appearanceSubtab3);
        tabSpec.setContent(new TabContentFactory(getActivity()));
        tabHost.addTab(tabSpec);
    }


    /**
     * Get the Supplements Cache Directory
     *
     * @param bookId book of the supplements
     * @return supplements path
     */
    public static File getSupplementsCacheDir(int bookId) {
        // For book 42 this gives the app folder followed by /books/42/supplements/; it only builds
        // the File and does not create the directory.
        String path = StudyspaceApp.getAppFolder() + File.separator + "books" + File.separator +
                bookId + File.separator + "supplements" + File.separator;
        return new File(path);
    }

    /**
     * Tab content is an empty View, since what is shown under the tabs comes from the ViewPager.
     */
    private class TabContentFactory implements TabHost.TabContentFactory {
        private Context mContext;

        private TabContentFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            return new View(mContext);
        }

    }

    /**
     * Create a page fragment for view pager
     * and setting an adapter {@link SupplementsPagerAdapter}
     *
     * @param supplements supplements to show
     */
    private void updateUI(List<Supplement> supplements) {
        // Cleared and refilled rather than replaced, so the pages built with this list see the new
        // entries.
        supplementList.clear();
        supplementList.addAll(supplements);
        if (adapter == null) {
            List<SupplementPageFragment> pageFragments = new ArrayList<>();
            // Pages are built only on the first update; later updates just notify the adapter.
            pageFragments.add(SupplementPageFragment.newInstance(supplementList, 1));
            pageFragments.add(SupplementPageFragment.newInstance(supplementList, 2));
            pageFragments.add(SupplementPageFragment.newInstance(supplementList, 3));

            adapter = new SupplementsPagerAdapter(getChildFragmentManager(), pageFragments);
        } else
            adapter.notifyDataSetChanged();
        // Set on every view, as a view made again (back from the back stack) has a new pager.
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Tab index and pager position are the same number because both hold three entries in
        // matching order.
        viewPager.setCurrentItem(tabHost.getCurrentTab());

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Mirrors onTabChanged so a swipe also moves the tab highlight.
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
