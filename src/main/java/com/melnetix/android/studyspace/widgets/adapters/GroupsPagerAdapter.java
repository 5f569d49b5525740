/*
 * Feeds a ViewPager from a list of fragments that the caller builds and owns; the adapter creates
 * no pages itself.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * The pages are the caller's own fragment instances, returned by position.
 */
public class GroupsPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> pageFragments;

    public GroupsPagerAdapter(FragmentManager fm, List<Fragment> pageFragments) {
        super(fm);
        this.pageFragments = pageFragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the caller's instance for the position, which the pager adds again when that
        // page comes back into range.
        return pageFragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list reports zero pages, so the pager asks getItem for nothing.
        return pageFragments == null ? 0 : pageFragments.size();
    }
}
