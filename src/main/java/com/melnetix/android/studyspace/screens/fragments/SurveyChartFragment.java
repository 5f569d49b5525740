/*
 * Shows a survey's results as a pager of charts, one per question, with the author and creation
 * date above it. The survey id comes from the arguments. Once the activity exists, cached details
 * are read from the database. When online, fresh details are also requested through Volley,
 * written to the database, and then shown. Both paths end in updateUI, which refills the question
 * list shared with the pager adapter. Every callback checks isAdded before touching views, because
 * answers can arrive after the fragment is gone.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.database.DataBaseInteractionInterface;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.SurveyDetailsCollection;
import com.melnetix.android.studyspace.objects.SurveyQuestion;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.widgets.adapters.SurveyChartPagerAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class SurveyChartFragment extends Fragment {

    private ViewPager chartPager;
    private SurveyChartPagerAdapter pagerAdapter;
    /**
     * Shared with the pager adapter; updateUI clears and refills it rather than replacing it.
     */
    private List<SurveyQuestion> questionList = new ArrayList<>();
    private int surveyId;
    private Utils utils;
    private StudySpaceApiProvider studySpaceApiProvider;
    private DatabaseHelper dbHelper;
    private TextView surveyCreatedBy;
    private TextView surveyCreatedAt;
    private String updatedDate;
    private ProgressBar progressBar;

    /**
     * Expects a Bundle with an int under survey_id; without arguments surveyId stays 0.
     */
    public static SurveyChartFragment newInstance(Bundle bundle) {
        SurveyChartFragment chartFragment = new SurveyChartFragment();
        chartFragment.setArguments(bundle);
        return chartFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new Utils();
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        dbHelper = DatabaseHelper.getInstance(getActivity());
        if (getArguments() != null) {
            surveyId = getArguments().getInt("survey_id");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSurveyDetails();
    }

    /**
     * Get details of survey from the database, then refresh them from the network
     */
    private void getSurveyDetails() {
        // The database read is started first so cached data can show while the request runs;
        // whichever answer arrives redraws the screen.
        getDetailsFromDb();
        updateDetailsFromInternet();
    }

    private void getDetailsFromDb() {
        dbHelper.getSurveyDetailsById(surveyId, new DataBaseInteractionInterface<SurveyDetailsCollection>() {
            @Override
            public void onResponseFromDb(SurveyDetailsCollection surveyDetailsCollection) {
                if (isAdded()) {
                    updateUI(surveyDetailsCollection);
                }
            }
        });
    }

    private void updateDetailsFromInternet() {
        // The spinner is shown only when nothing is displayed yet, so a refresh over cached charts
        // does not hide them.
        if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
            setProgressVisibility(true);
        }
        // Offline, no request is made, and the spinner set above stays until cached data with at
        // least one question arrives.
        if (utils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.getSurveyDetails(surveyId, new Response.Listener<SurveyDetailsCollection>() {
                @Override
                public void onResponse(final SurveyDetailsCollection response) {
                    if (isAdded()) {
                        setProgressVisibility(false);
                        // The response is saved before it is shown, and the screen updates only
                        // after the write reports back.
                        dbHelper.updateSurveyDetails(response, true, new DataBaseInteractionInterface<Boolean>() {
                            @Override
                            public void onResponseFromDb(Boolean entity) {
                                if (isAdded()) {
                                    updateUI(response);
                                }
                            }
                        });
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded() && getActivity() != null) {
                        // A 401 hands over to Utils.relogin and leaves this screen open; any other
                        // failure shows a generic error and closes the activity.
                        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            Utils.relogin(getActivity(), error);
                            return;
                        }
                        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }
            }));
        }
    }

    private void updateUI(SurveyDetailsCollection collection) {
        // Refilled in place so an existing adapter sees the new data through notifyDataSetChanged.
        questionList.clear();
        questionList.addAll(collection.getQuestionList());
        updatedDate = collection.getInfo().getUpdatedAt();
        surveyCreatedBy.setText(getString(R.string.created_by) + "\n" + collection.getInfo().getAuthorName());
        surveyCreatedAt.setText(getString(R.string.created) + " " + utils.convertTime(collection.getInfo().getCreatedAt()));
        // The adapter is made on the first update only, with the child fragment manager so the
        // pages it hosts belong to this fragment.
        if (pagerAdapter == null) {
            pagerAdapter = new SurveyChartPagerAdapter(getChildFragmentManager(), questionList, getActivity());
            chartPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
        // An empty question list keeps the spinner up, for example when a cached record has no
        // questions yet.
        if (!questionList.isEmpty()) setProgressVisibility(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_survey_chart, container, false);
        chartPager = (ViewPager) v.findViewById(R.id.survey_chart_pager);
        surveyCreatedBy = (TextView) v.findViewById(R.id.tv_poll_created_by);
        surveyCreatedAt = (TextView) v.findViewById(R.id.tv_poll_created_at);
        progressBar = (ProgressBar) v.findViewById(R.id.pb_chart_loading);
        return v;
    }

    private void setProgressVisibility(boolean visible) {
        // The progress bar and the pager are always in opposite states, so exactly one of them is
        // visible.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        chartPager.setVisibility(!visible ? View.VISIBLE : View.GONE);
    }

}
