/*
 * Pages through a fixed list of CommentsPageFragment instances and returns the stored fragment for
 * each position. notifyDataSetChanged first lets the pager refresh, then has each page fragment
 * reload its list through updateList.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melnetix.android.studyspace.screens.fragments.CommentsPageFragment;

import java.util.List;

public class CommentsPagerAdapter extends FragmentStatePagerAdapter {

    private List<CommentsPageFragment> pageFragments;

    public CommentsPagerAdapter(FragmentManager fm, List<CommentsPageFragment> pageFragments) {
        super(fm);
        this.pageFragments = pageFragments;
    }

    @Override
    public Fragment getItem(int position) {
        return pageFragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so getItem is never asked for one.
        return pageFragments == null ? 0 : pageFragments.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs after the pager's own refresh and covers every fragment in the list, whether or not
        // the pager currently shows it.
        for (CommentsPageFragment pageFragment : pageFragments) {
            pageFragment.updateList();
        }
    }
}
