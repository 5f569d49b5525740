/*
 * Builds one SurveyVotePageFragment per question up front and serves those pages to a ViewPager by
 * index.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melnetix.android.studyspace.objects.SurveyQuestion;
import com.melnetix.android.studyspace.screens.fragments.SurveyVotePageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One vote page per survey question, built once; getItem returns the page held for that position.
 * Only the last page is told it is the last.
 */
public class SurveyVotePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Filled once in the constructor and never changed afterwards, so getCount always equals the
     * number of questions given.
     */
    private ArrayList<Fragment> pages = new ArrayList<>();

    public SurveyVotePagerAdapter(FragmentManager fm, List<SurveyQuestion> questionList, Context context) {
        super(fm);
        for (int i = 0; i < questionList.size(); i++) {
            // With three questions, pages 0 and 1 get false and page 2 gets true. An empty
            // question list makes no pages.
            pages.add(SurveyVotePageFragment.newInstance(questionList.get(i), i == questionList.size() - 1));
        }
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
