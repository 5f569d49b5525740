/*
 * Shows one SurveyChartPageFragment per survey question in a ViewPager. updatePages keeps the
 * pages in step with questionList; the constructor calls it once. notifyDataSetChanged runs
 * updatePages before the base class asks getItemPosition where each old fragment went.
 */
package com.melnetix.android.studyspace.widgets.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.objects.SurveyQuestion;
import com.melnetix.android.studyspace.screens.fragments.SurveyChartPageFragment;

import java.util.ArrayList;
import java.util.List;

public class SurveyChartPagerAdapter extends FragmentStatePagerAdapter {

    private List<SurveyQuestion> questionList;
    private ArrayList<Fragment> pages = new ArrayList<>();
    private Context mContext;

    public SurveyChartPagerAdapter(FragmentManager fm, List<SurveyQuestion> questions, Context context) {
        super(fm);
        questionList = questions;
        mContext = context;
        updatePages();
    }

    /**
     * When the page and question counts match, the existing fragments get their new questions and
     * redraw in place; otherwise all pages are dropped and rebuilt. Example: with 3 pages and 5
     * questions the list is cleared, and the recursive call finds it empty and creates 5
     * fragments. With no questions it stays empty.
     */
    public void updatePages(){
      if(pages.size() == 0) {
          if (questionList.size() > 0) {
              for (SurveyQuestion question : questionList)
                  pages.add(SurveyChartPageFragment.newInstance(question));
          }
      }
        else if(pages.size() == questionList.size()){
          // The cast holds because the only code that adds pages creates SurveyChartPageFragment
          // instances.
          for(int i = 0; i< getCount(); i++){
              SurveyChartPageFragment fragment = (SurveyChartPageFragment) getItem(i);
              fragment.setQuestion(questionList.get(i));
              fragment.updateChart();
          }
      }
      else{
          pages.clear();
          updatePages();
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

    /**
     * Fragments that updatePages dropped leave the pager, which then shows the new ones.
     */
    @Override
    public int getItemPosition(Object object) {
        return pages.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Example: position 0 gives the chart_pager_title string followed by " 1".
        return mContext.getString(R.string.chart_pager_title)+" "+(position+1);
    }

    @Override
    public void notifyDataSetChanged() {
        // Pages must be updated before super, which queries getCount and getItemPosition against
        // the new list.
        updatePages();
        super.notifyDataSetChanged();
    }
}
