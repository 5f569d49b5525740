/*
 * Checks, as alice, what a vote on the open survey sends, from a form restored as after the
 * process was killed. It first presses the button with nothing chosen and then with Other ticked
 * but empty, and each press must show its dialog. Then it sends a real vote and reads the counts
 * back from the server through api. votes flattens one question into a sorted map from answer to
 * count, so a whole question compares as one string.
 */
package com.melnetix.android.studyspace;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.SurveyDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static com.melnetix.android.studyspace.MessagesFlowTest.ALICE;
import static com.melnetix.android.studyspace.MessagesFlowTest.ALICE_PASS;
import static com.melnetix.android.studyspace.SurveysFlowTest.find;
import static com.melnetix.android.studyspace.SurveysFlowTest.open;
import static com.melnetix.android.studyspace.SurveysFlowTest.openList;
import static com.melnetix.android.studyspace.SurveysFlowTest.page;
import static com.melnetix.android.studyspace.SurveysFlowTest.pick;
import static com.melnetix.android.studyspace.SurveysFlowTest.restored;
import static com.melnetix.android.studyspace.SurveysFlowTest.rowShows;
import static org.junit.Assert.assertEquals;

/**
 * What a vote sends: one answer of a single-choice question, the ticked answers of a multiple-choice
 * one, and an "Other" text only while "Other" stays ticked.
 */
public class SurveysRulesTest extends AppTestCase {

    @Test
    public void theVoteSendsWhatIsChosenWhenTheButtonIsPressed() throws Exception {
        MainActivity alice = login(ALICE, ALICE_PASS);
        ListView list = openList(alice);
        waitUntil(rowShows(list, "Next meeting", true));
        // the form comes back, and votes, after the app's process was killed in the background
        final SurveyDetailsActivity vote = restored(open(alice, list, "Next meeting"), R.id.survey_vote_pager);
        View chapter = page(vote, R.id.survey_vote_pager, 0);
        View days = page(vote, R.id.survey_vote_pager, 1);
        View button = days.findViewById(R.id.btn_vote_survey);
        String other = vote.getString(R.string.other_answer);

        pick(days, "Tuesday");
        // Ticking and unticking Tuesday leaves nothing chosen, so the press below must bring the
        // no-answers dialog.
        pick(days, "Tuesday");
        button.performClick();
        assertEquals(vote.getString(R.string.no_answers_selected), dialogMessage());

        // Other is now ticked while its EditText is still empty.
        pick(days, other);
        button.performClick();
        assertEquals(vote.getString(R.string.other_answer_empty), dialogMessage());

        ((EditText) find(days, EditText.class).get(0)).setText("Sunday");
        // Other is unticked after its text was filled in, so Sunday must not be sent, and
        // custom_answers stays empty below.
        pick(days, other);
        pick(chapter, "Why we study");
        // The chapter question takes one answer, so the later pick, Notes in a group, is the one
        // sent.
        pick(chapter, "Notes in a group");
        pick(days, "Saturday");
        button.performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return vote.isFinishing();
            }
        });

        // bob's seeded vote plus this one
        JSONObject survey = ((JSONObject) api(ALICE, ALICE_PASS, "GET", "/surveys/1.json", null)).getJSONObject("survey");
        // Each count is bob's seeded vote plus alice's: Tuesday's 1 is bob's alone, because
        // alice's two Tuesday clicks cancelled out, and Saturday's 1 is hers.
        assertEquals("{Keeping notes=0, Notes in a group=1, Why we study=1}", votes(survey, 0).toString());
        assertEquals("{Saturday=1, Thursday=1, Tuesday=1}", votes(survey, 1).toString());
        assertEquals(0, survey.getJSONArray("custom_answers").length());
    }

    private static Map<String, Integer> votes(JSONObject survey, int question) throws Exception {
        JSONArray answers = survey.getJSONArray("survey_questions").getJSONObject(question)
                .getJSONObject("survey_question").getJSONArray("survey_answers");
        // A TreeMap orders entries by answer text, so the string is the same whatever order the
        // server lists answers in.
        Map<String, Integer> votes = new TreeMap<>();
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i).getJSONObject("survey_answer");
            votes.put(a.getString("content"), a.getInt("voters_count"));
        }
        return votes;
    }
}
