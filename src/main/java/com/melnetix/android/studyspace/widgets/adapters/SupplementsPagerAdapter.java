/*
 * Pages a ViewPager through the caller's SupplementPageFragment instances. On notifyDataSetChanged
 * it also pushes the change into each page that has a live view. The caller changes the shared
 * data first and then calls notifyDataSetChanged.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melnetix.android.studyspace.screens.fragments.SupplementPageFragment;

import java.util.List;

/**
 * The pages are the caller's own fragment instances, returned by position.
 */
public class SupplementsPagerAdapter extends FragmentStatePagerAdapter {

    private List<SupplementPageFragment> pageFragments;

    public SupplementsPagerAdapter(FragmentManager fm, List<SupplementPageFragment> pageFragments) {
        super(fm);
        this.pageFragments = pageFragments;
    }

    @Override
    public Fragment getItem(int position) {
        return pageFragments.get(position);
    }

    @Override
    public int getCount() {
        return pageFragments == null ? 0 : pageFragments.size();
    }

    /**
     * This also makes every page refilter its list. A page whose view is not created yet is
     * skipped; it filters the shared supplement list when its view is created.
     */
    @Override
    public void notifyDataSetChanged() {
        // The pager's own refresh runs first; the pages are refiltered afterwards.
        super.notifyDataSetChanged();
        for (SupplementPageFragment pageFragment : pageFragments) {
            if (pageFragment.getView() != null) {
                pageFragment.updateList();
            }
        }
    }
}
