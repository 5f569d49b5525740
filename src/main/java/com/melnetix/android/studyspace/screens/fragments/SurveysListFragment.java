/*
 * Lists surveys loaded from the local database and asks the hosting MainActivity to refresh them
 * from the network whenever the fragment is created or resumed. When a survey is tapped, it opens
 * SurveyDetailsActivity with the survey's id and can-vote flag, but only if the device is online
 * or the survey is cached. The fragment must be hosted by MainActivity, which supplies the
 * DatabaseHelper and the refresh call.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.Survey;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.SurveyDetailsActivity;
import com.melnetix.android.studyspace.widgets.adapters.SurveysListAdapter;

import java.util.List;

/**
 * This fragment is responsible for showing surveys list
 */
public class SurveysListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle keys for the extras that onItemClick passes to SurveyDetailsActivity.
     */
    public final static String SURVEY_ID_KEY = "survey_id";
    public static final String SURVEY_CAN_VOTE_KEY = "survey_can_vote";
    private ListView surveysListView;
    private SurveysListAdapter mAdapter;
    /**
     * Replaced on each database callback. The same list is given to the adapter, so list positions
     * index into it.
     */
    private List<Survey> surveyList;
    private DatabaseHelper dbHelper;

    public static SurveysListFragment newInstance() {
        return new SurveysListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view is itself the ListView.
        surveysListView = (ListView) inflater.inflate(R.layout.fragment_surveys_list, container, false);
        surveysListView.setOnItemClickListener(this);
        return surveysListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casts to MainActivity, so hosting this fragment in any other activity fails here.
        dbHelper = ((MainActivity)getActivity()).getDbHelper();
        loadSurveys();
        // On first display both this call and the one in onResume run, so a refresh is requested
        // twice.
        updateSurveysListFromInternet();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSurveysListFromInternet();
    }

    /**
     * Results arrive through the callback. The first result creates the adapter and attaches it to
     * the list, and later results update the existing adapter's collection.
     */
    public void loadSurveys() {

        dbHelper.getSurveysList(new DataBaseInteractionInterface<List<Survey>>() {
            @Override
            public void onResponseFromDb(List<Survey> entity) {
                surveyList = entity;

                if (mAdapter == null) {
                    mAdapter = new SurveysListAdapter(getActivity(), surveyList);
                    surveysListView.setAdapter(mAdapter);
                } else {
                    mAdapter.updateCollection(surveyList);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position matches the index in surveyList, because the adapter was built from that
        // list.
        Survey clickedSurvey = surveyList.get(position);

        // A survey is blocked only when the device is offline and that survey is not cached.
        if (!new Utils().isOnline(getActivity()) && !clickedSurvey.isCached()) {
            new Utils().showErrorDialog(getActivity(), getString(R.string.error_survey_not_available));
        } else {
            Intent intent = new Intent(getActivity(), SurveyDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt(SURVEY_ID_KEY, clickedSurvey.getId());
            bundle.putBoolean(SURVEY_CAN_VOTE_KEY, clickedSurvey.isCanVote());
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }



    }

    /**
     * The network refresh is delegated to MainActivity.
     */
    private void updateSurveysListFromInternet() {
        ((MainActivity)getActivity()).updateSurveysInfo();
    }
}
