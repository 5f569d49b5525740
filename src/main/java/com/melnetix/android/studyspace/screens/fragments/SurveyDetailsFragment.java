/*
 * Shows one survey's questions in a ViewPager, one page per question, with the creation time and
 * author name below. Once the activity exists it first draws whatever the local database holds for
 * the survey id, then, if online, requests fresh details. The response is drawn at once and also
 * written to the database, and a successful write triggers one more database read and redraw. The
 * progress bar stands in for the pager only while no pages exist, and moving to a page checks the
 * page before it for a chosen but empty custom answer.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.widgets.adapters.SurveyVotePagerAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class SurveyDetailsFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private OnFragmentInteractionListener mListener;

    private ProgressBar progressBar;

    private Utils utils;
    private DatabaseHelper dbHelper;
    private ViewPager viewPager;
    /**
     * Survey id taken from the arguments; it stays 0 when the fragment was created without them.
     */
    private int id;
    private SurveyVotePagerAdapter pagerAdapter;
    private TextView created;

    private StudySpaceApiProvider studySpaceApiProvider;

    public static SurveyDetailsFragment newInstance(int id) {
        SurveyDetailsFragment fragment = new SurveyDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("survey_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    public SurveyDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils = new Utils();
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        dbHelper = DatabaseHelper.getInstance(getActivity());
        if (getArguments() != null)
            id = getArguments().getInt("survey_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The database comes first so cached content can appear before the network reply; both
        // calls rely on views found in onCreateView.
        getDetailsFromDb();
        updateSurveyDetailsFromInternet(id);
    }

    private void getDetailsFromDb() {
        dbHelper.getSurveyDetailsById(id, new DataBaseInteractionInterface<SurveyDetailsCollection>() {
            @Override
            public void onResponseFromDb(SurveyDetailsCollection entity) {
                // Database callbacks can arrive after the fragment is detached; isAdded keeps
                // updateUI from touching views and the child fragment manager then.
                if (isAdded()) {
                    updateUI(entity);
                }
            }
        });
    }

    private void updateSurveyDetailsFromInternet(int id) {
        // Progress replaces the pager only when nothing is shown yet, so cached pages stay visible
        // during the refresh.
        if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
            setProgressVisibility(true);
        }
        // When offline no request is made, and any progress bar shown above stays visible.
        if (utils.isOnline(getActivity())) {
            StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.getSurveyDetails(id,
                    new Response.Listener<SurveyDetailsCollection>() {
                        @Override
                        public void onResponse(final SurveyDetailsCollection response) {
                            // The save runs alongside the direct redraw below; when it reports
                            // success the pages are rebuilt again from the database copy.
                            dbHelper.updateSurveyDetails(response, false, new DataBaseInteractionInterface<Boolean>() {
                                @Override
                                public void onResponseFromDb(Boolean done) {
                                    if (isAdded()) {
                                        setProgressVisibility(false);
                                        if (done) {
                                            getDetailsFromDb();
                                        }
                                    }
                                }
                            });
                            if (isAdded()) {
                                updateUI(response);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (getActivity() != null) {
                                if (volleyError.networkResponse != null &&
                                        volleyError.networkResponse.statusCode == StudySpaceApiProvider.UNAUTHORIZED) {
                                    Utils.relogin(getActivity(), volleyError);
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                }
                            }
                        }
                    }
            ));
        }
    }

    private void updateUI(SurveyDetailsCollection response) {
        // A new adapter is built on every call (cached data, network data and the reload),
        // replacing all the question pages.
        pagerAdapter = new SurveyVotePagerAdapter(getChildFragmentManager(), response.getQuestionList(), getActivity());
        viewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the question count, so every page stays alive while the user
        // swipes.
        viewPager.setOffscreenPageLimit(response.getQuestionList().size());
        created.setText(utils.convertTime(response.getInfo().getCreatedAt()) + ",\n" + response.getInfo().getAuthorName());
        if (pagerAdapter.getCount() > 0) setProgressVisibility(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_survey_details, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.survey_vote_pager);
        viewPager.setOnPageChangeListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_vote_loading);
        created = (TextView) rootView.findViewById(R.id.tv_poll_created_by);
        return rootView;
    }

    private void setProgressVisibility(boolean visible) {
        // The progress bar and the pager are always set to opposite visibility.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(!visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; a failed cast is thrown again at
            // attach time with a clearer message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        checkCustomAnswerText(position);
    }

    private void checkCustomAnswerText(int pos) {
        // Checks the page just before the newly selected one, whichever way the swipe went;
        // selecting position 2 inspects position 1, and position 0 is skipped because nothing
        // comes before it.
        if (pagerAdapter.getCount() > 0 && pos - 1 >= 0) {
            String customAnswer = ((SurveyVotePageFragment) pagerAdapter.getItem(pos - 1)).getOtherAnswerText();
            boolean hasCustomAnswer = ((SurveyVotePageFragment) pagerAdapter.getItem(pos - 1)).isHasCustomAnswer();
            // A custom answer marked as chosen but with empty text shows an error dialog and
            // animates back to that page.
            if (hasCustomAnswer && TextUtils.isEmpty(customAnswer)) {
                utils.showErrorDialog(getActivity(), getString(R.string.other_answer_empty));
                viewPager.setCurrentItem(pos - 1, true);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onMultiChoiceAnswerChecked(Integer questionId, Integer answerId, boolean isChecked);

        void onMultiChoiceOtherAnswerChecked(Integer questionId, String answerText, boolean isChecked);

        void onSingleAnswerChecked(Integer questionId, Integer answerId);

        void onSingleOtherAnswerChecked(Integer questionId, String answerText, boolean isChecked);

        void onVote();
    }
}
