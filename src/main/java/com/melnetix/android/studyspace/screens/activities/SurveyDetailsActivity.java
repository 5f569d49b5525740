/*
 * Shows one survey either as a voting form or as a results chart, chosen by the "survey_can_vote"
 * extra. The form's answers arrive through listener callbacks and are gathered in four maps keyed
 * by question id. When the form calls onVote, those maps are flattened into bracketed form keys
 * and posted with the survey id through the shared request queue. On success the server's reply
 * text is shown in a toast and the activity finishes. Answers live only in this activity, so they
 * must be recorded through the callbacks before onVote for them to be sent.
 */
package com.melnetix.android.studyspace.screens.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiConstants;
import com.melnetix.android.studyspace.api.studyspace.StudySpaceApiProvider;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.screens.StudyspaceApp;
import com.melnetix.android.studyspace.screens.fragments.SurveyChartFragment;
import com.melnetix.android.studyspace.screens.fragments.SurveyDetailsFragment;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class SurveyDetailsActivity extends BaseActivity
        implements SurveyDetailsFragment.OnFragmentInteractionListener, StudySpaceApiConstants {

    /**
     * Single-choice picks, mapping a question id to its one chosen answer id; a later pick for the
     * same question replaces the earlier one.
     */
    private HashMap<Integer, Integer> singleAnswers = new HashMap<Integer, Integer>();
    /**
     * Free-text "other" answers for single-choice questions; only non-empty text is ever stored.
     */
    private HashMap<Integer, String> singleOtherAnswers = new HashMap<Integer, String>();

    /**
     * Multi-choice picks, mapping a question id to its checked answer ids with no duplicates; the
     * entry is dropped once its list empties.
     */
    private HashMap<Integer, ArrayList<Integer>> multiChoiceAnswers = new HashMap<Integer, ArrayList<Integer>>();
    private HashMap<Integer, String> multiChoiceOtherAnswers = new HashMap<Integer, String>();

    private Utils mUtils;
    private int id;
    private StudySpaceApiProvider studySpaceApiProvider;
    /**
     * Set in onDestroy so a late vote response skips UI work on a destroyed activity.
     */
    private boolean isDestroyed=false;
    /**
     * Kept as a field because the chart fragment is given the whole extras bundle, not just the
     * id.
     */
    private Bundle data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUtils = new Utils();
        // Window features must be requested before setContentView adds content, so these two calls
        // have to stay above it.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_polls_or_surveys);
        data = getIntent().getExtras();
        studySpaceApiProvider = StudySpaceApiProvider.getInstance();
        // Without extras there is no survey id to show, so the screen closes at once.
        if (data != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            boolean canVote = data.getBoolean("survey_can_vote");
            // getInt returns 0 when the key is absent.
            id = data.getInt("survey_id");

            // Runs on every onCreate, including recreation; replace swaps out whatever fragment
            // the container already holds.
            loadFragment(canVote);
        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    private void loadFragment(boolean canVote) {
        // The voting form needs only the survey id, while the chart is built from the full extras
        // bundle.
        Fragment fragment = canVote ? SurveyDetailsFragment.newInstance(id) :
                SurveyChartFragment.newInstance(data);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.polls_or_surveys_container, fragment)
                .commit();
    }


    @Override
    public void onVote() {
        FlurryAgent.logEvent("Vote in the Survey");
        // send vote to our server if Internet is available only
        if (mUtils.isOnline(SurveyDetailsActivity.this)) {
            buildVoteRequestParams();
        } else {
            mUtils.showErrorDialog(SurveyDetailsActivity.this,
                    getString(R.string.error_available_online_only));
        }
    }

    private void buildVoteRequestParams() {
        // When all four maps are empty, an error dialog is shown and nothing is sent.
        if (singleAnswers.isEmpty() && multiChoiceAnswers.isEmpty() &&
                singleOtherAnswers.isEmpty() && multiChoiceOtherAnswers.isEmpty()) {
            mUtils.showErrorDialog(SurveyDetailsActivity.this,
                    getString(R.string.no_answers_selected));
        } else {
            HashMap<String, String> requestMap = new HashMap<String, String>();

            // Example: question 7 with answer 12 becomes "survey[questions_attributes][7]" = "12".
            for (Integer questionID : singleAnswers.keySet()) {
                requestMap.put("survey[questions_attributes]" +
                        '[' + questionID + ']', String.valueOf(singleAnswers.get(questionID)));
            }

            for (Integer questionID : multiChoiceAnswers.keySet()) {
                ArrayList<Integer> answersIDs = multiChoiceAnswers.get(questionID);
                for (Integer answerID : answersIDs) {
                    // Each checked answer gets its own key, with the answer id both in the last
                    // bracket and as the value. For example, question 3 with answers 4 and 9 gives
                    // "...[3][4]" = "4" and "...[3][9]" = "9".
                    requestMap.put("survey[questions_attributes]" + '[' + questionID + ']' +
                            '[' + answerID + ']', String.valueOf(answerID));
                }
            }

            for (Integer questionID : singleOtherAnswers.keySet()) {
                // An "other" answer sends two entries: a marker "...[7][custom]" = "custom" and
                // the text itself under "...[custom][7]".
                requestMap.put("survey[questions_attributes]" + '[' + questionID + ']' +
                        "[custom]", "custom");
                requestMap.put("survey[questions_attributes]" +
                        "[custom]" + '[' + questionID + ']',
                        singleOtherAnswers.get(questionID));
            }

            for (Integer questionID : multiChoiceOtherAnswers.keySet()) {
                // Uses the same two key shapes as the single-choice "other" loop above.
                requestMap.put("survey[questions_attributes]" + '[' + questionID + ']' +
                        "[custom]", "custom");
                requestMap.put("survey[questions_attributes]" +
                        "[custom]" + '[' + questionID + ']',
                        multiChoiceOtherAnswers.get(questionID));
            }

            sendVote(requestMap);
        }
    }


    /**
     * Network stuff
     **/

    private void sendVote(HashMap<String, String> requestMap) {
        // The spinner is turned off again in both the success and error callbacks.
        setSupportProgressBarIndeterminateVisibility(true);
        StudyspaceApp.getRequestQueue().add(studySpaceApiProvider.sendVote(id, requestMap, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response can arrive after the activity is destroyed; then only finish is
                // called.
                if(!isDestroyed) {
                    setSupportProgressBarIndeterminateVisibility(false);
                    Toast.makeText(SurveyDetailsActivity.this, response, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setSupportProgressBarIndeterminateVisibility(false);
                Toast.makeText(SurveyDetailsActivity.this,
                        R.string.server_error, Toast.LENGTH_LONG).show();

                // Relogin and body logging happen only when the server actually replied and the
                // activity is not finishing. A failure with no networkResponse just shows the
                // toast.
                if(!isFinishing() && error.networkResponse != null) {
                    Utils.relogin(SurveyDetailsActivity.this, error);

                    try {
                        // Decodes the error body using the charset taken from the response
                        // headers.
                        String json = new String( error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        Log.d("Survey error", json);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    } catch (NullPointerException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }));
    }

    @Override
    public void onSingleAnswerChecked(Integer questionID, Integer answerID) {
        // Either branch leaves exactly the newest answer id stored for the question.
        if (singleAnswers.get(questionID) == null) {
            singleAnswers.put(questionID, answerID);
        } else {
            singleAnswers.remove(questionID);
            singleAnswers.put(questionID, answerID);
        }
    }

    @Override
    public void onMultiChoiceOtherAnswerChecked(Integer questionID, String answer,
                                                boolean isChecked) {
        // Unchecking removes the text. Checking with empty text leaves any earlier text in place.
        if(isChecked) {
            if(!TextUtils.isEmpty(answer)) {
                multiChoiceOtherAnswers.put(questionID, answer);
            }
        } else {
            multiChoiceOtherAnswers.remove(questionID);
        }
    }

    @Override
    public void onSingleOtherAnswerChecked(Integer questionID, String answer, boolean isChecked) {
        if(isChecked) {
            if(!TextUtils.isEmpty(answer)) {
                singleOtherAnswers.put(questionID, answer);
            }
        } else {
            singleOtherAnswers.remove(questionID);
        }
    }

    @Override
    public void onMultiChoiceAnswerChecked(Integer questionID, Integer answerID, boolean isChecked) {
        // The first event for a question creates its list containing answerID, whatever isChecked
        // holds.
        if (multiChoiceAnswers.get(questionID) == null) {
            ArrayList<Integer> checkedAnswers = new ArrayList<Integer>();
            checkedAnswers.add(answerID);
            multiChoiceAnswers.put(questionID, checkedAnswers);
        } else {
            ArrayList<Integer> checkedAnswers = multiChoiceAnswers.get(questionID);
            if (isChecked) {
                if (!checkedAnswers.contains(answerID)) {
                    checkedAnswers.add(answerID);
                }
            } else {
                // answerID is an Integer, so this is remove(Object): it removes that value, not
                // the element at that index.
                checkedAnswers.remove(answerID);
                // Dropping the emptied list lets buildVoteRequestParams treat the question as
                // unanswered.
                if (checkedAnswers.size() == 0) {
                    multiChoiceAnswers.remove(questionID);
                }
            }
        }
    }

}
