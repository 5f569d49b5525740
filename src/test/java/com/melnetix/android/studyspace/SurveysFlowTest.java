/*
 * Drives the surveys screens as alice, against bob's two seeded votes. It checks that the drawer
 * badge and the list mark the open survey, that its vote form opens from the stored copy while
 * offline, that a vote is counted, and that the results pages add up. The closed survey's results
 * are also checked after pager swipes, offline, and after a state restore. The static helpers are
 * shared with SurveysRulesTest. Some build Callables that waitUntil keeps calling until they
 * return true; others start a SurveyDetailsActivity and wait until its pager has pages, or read
 * texts and lists out of those page views.
 */
package com.melnetix.android.studyspace;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetix.android.studyspace.objects.Survey;
import com.melnetix.android.studyspace.objects.SurveyAnswer;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.SurveyDetailsActivity;
import com.melnetix.android.studyspace.screens.fragments.SurveysListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.melnetix.android.studyspace.MessagesFlowTest.ALICE;
import static com.melnetix.android.studyspace.MessagesFlowTest.ALICE_PASS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Surveys from the drawer. Bob has answered both seeded surveys; alice answers the open one here.
 */
public class SurveysFlowTest extends AppTestCase {

    @Test
    public void unansweredSurveyIsMarkedOpensOfflineIsVotedAndItsResultsAddUp() throws Exception {
        final MainActivity alice = login(ALICE, ALICE_PASS);
        // Only Next meeting is unanswered by alice, so the badge is expected to show 1.
        waitUntil(badge(alice, "1"));
        ListView list = openList(alice);
        waitUntil(rowShows(list, "Next meeting", true));
        // This is checked once rather than waited for: by the time Next meeting is listed, the
        // closed survey's row must already be there, unmarked.
        assertTrue(rowShows(list, "Winter term feedback", false).call());

        // once stored, the vote form opens offline too
        open(alice, list, "Next meeting").finish();
        // The list is opened afresh after the first visit, and the test waits until that row
        // reports isCached before it goes offline.
        list = openList(alice);
        waitUntil(stored(list, "Next meeting"));
        setOnline(false);
        final SurveyDetailsActivity vote = open(alice, list, "Next meeting");
        // Online is restored as soon as the screen has opened, so only the opening is tested
        // offline and the vote itself still reaches the server.
        setOnline(true);

        View chapter = page(vote, R.id.survey_vote_pager, 0);
        // The vote button is pressed from page 1, the last page here; on page 0 it must be hidden.
        assertEquals(View.GONE, chapter.findViewById(R.id.btn_vote_survey).getVisibility());
        pick(chapter, "Keeping notes");
        View days = page(vote, R.id.survey_vote_pager, 1);
        pick(days, "Thursday");
        // Ticking Other as well as Thursday works because the days question takes several answers;
        // the first EditText on the page takes the Other text.
        pick(days, vote.getString(R.string.other_answer));
        ((EditText) find(days, EditText.class).get(0)).setText("Sunday");
        days.findViewById(R.id.btn_vote_survey).performClick();
        // The vote screen finishes itself once the vote has gone through; the toast is checked
        // after that.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return vote.isFinishing();
            }
        });
        assertEquals("Thank you, your vote has been counted.", ShadowToast.getTextOfLatestToast());

        // bob's and alice's votes together
        list = openList(alice);
        // After the vote no survey is left unanswered, so badge expects "" and the drawer must
        // give no badge at all.
        waitUntil(badge(alice, ""));
        waitUntil(rowShows(list, "Next meeting", false));
        final SurveyDetailsActivity results = open(alice, list, "Next meeting");
        // the stored copy, from before the vote, shows until the server's comes in
        waitUntil(() -> texts(page(results, R.id.survey_chart_pager, 1)).contains(results.getString(R.string.voted) + " 2"));
        // the server's copy brings alice's other answer to the page built from the stored one
        assertEquals("[Sunday]", otherAnswers(page(results, R.id.survey_chart_pager, 1)).toString());
        // Percentages are taken over the 2 voters: alice's Keeping notes gets 1 of 2, which is
        // 50%; it would read 100% if only her vote were counted.
        List<String> chapters = texts(page(results, R.id.survey_chart_pager, 0));
        assertTrue(chapters.toString(), chapters.contains("50%, 1 votes"));
        assertFalse(chapters.toString(), chapters.contains("100%, 1 votes"));
        List<String> day = texts(page(results, R.id.survey_chart_pager, 1));
        int other = day.indexOf(results.getString(R.string.other_answer));
        // Each answer's label is the text just before its figure, which works because find returns
        // views in tree order. Thursday, ticked by both voters, is 100%, 2 votes, while alice's
        // Other alone is 50%, 1 votes.
        assertEquals("Thursday", day.get(day.indexOf("100%, 2 votes") - 1));
        assertEquals("Saturday", day.get(day.indexOf("0%, 0 votes") - 1));
        assertEquals("50%, 1 votes", day.get(other + 1));
        assertTrue(day.contains(results.getString(R.string.voted) + " 2"));
        results.finish();

        // the list of other answers is built with the page, from the stored copy
        SurveyDetailsActivity again = open(alice, list, "Next meeting");
        // No wait is needed here, because the page is built at once from the stored copy.
        assertEquals("[Sunday]", otherAnswers(page(again, R.id.survey_chart_pager, 1)).toString());
    }

    @Test
    public void closedSurveyShowsItsResultsAlsoOfflineOnceStored() throws Exception {
        MainActivity alice = login(ALICE, ALICE_PASS);
        ListView list = openList(alice);
        waitUntil(rowShows(list, "Winter term feedback", false));
        SurveyDetailsActivity results = open(alice, list, "Winter term feedback");
        // Two voters answered the first question: Yes and Other got one vote each, so each shows
        // 50%, and No shows 0%.
        List<String> shown = texts(page(results, R.id.survey_chart_pager, 0));
        assertEquals("50%, 1 votes", shown.get(shown.indexOf("Yes") + 1));
        assertEquals("0%, 0 votes", shown.get(shown.indexOf("No") + 1));
        assertEquals("50%, 1 votes", shown.get(shown.indexOf(results.getString(R.string.other_answer)) + 1));
        // the other answers are listed again when the page comes back after swipes past its neighbour
        ViewPager pager = (ViewPager) results.findViewById(R.id.survey_chart_pager);
        // Moving to page 2 takes page 0 out of the pager's default range of one neighbour on each
        // side, so coming back to 0 builds its view anew.
        for (int position : new int[]{1, 2, 1, 0}) {
            pager.setCurrentItem(position);
            SectionsJobsTest.idleAMoment();
        }
        assertEquals("[Mostly]", otherAnswers(page(results, R.id.survey_chart_pager, 0)).toString());
        results.finish();

        list = openList(alice);
        waitUntil(stored(list, "Winter term feedback"));
        setOnline(false);
        SurveyDetailsActivity again = open(alice, list, "Winter term feedback");
        // The texts come from the copy stored by the online visit above, since the device is now
        // offline.
        assertTrue(texts(page(again, R.id.survey_chart_pager, 0)).contains("Did you enjoy the term?"));
        // and after the app's process was killed in the background
        again = restored(again, R.id.survey_chart_pager);
        // Page 1 of the restored screen carries the second question.
        assertTrue(texts(page(again, R.id.survey_chart_pager, 1)).contains("Was the pace right?"));
    }

    // ------------------------------------------------------------------ steps

    static ListView openList(MainActivity main) throws Exception {
        // Drawer item 4 is the surveys entry; the fragment's root view is the ListView itself.
        openDrawerItem(main, 4);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SurveysListFragment);
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /**
     * Gives -1 when the title is absent or no adapter is set yet; rowShows and stored read that as
     * not ready.
     */
    static int row(ListView list, String title) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (((Survey) adapter.getItem(i)).getTitle().equals(title)) return i;
        }
        return -1;
    }

    /** The row is there, marked unanswered (date in the unread colour) or not. */
    static Callable<Boolean> rowShows(final ListView list, final String title, final boolean unanswered) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int i = row(list, title);
                if (i < 0) return false;
                // A fresh row view is built from the adapter instead of being read off the screen,
                // so the check holds whether or not that row is laid out.
                View shown = list.getAdapter().getView(i, null, list);
                int unread = list.getResources().getColor(R.color.message_date_unread);
                // Comparing the colour match with unanswered lets one Callable wait for either
                // state. For unanswered = false, the date must not be in message_date_unread.
                return ((TextView) shown.findViewById(R.id.survey_list_title)).getText().toString().contains(title)
                        && (((TextView) shown.findViewById(R.id.survey_list_date)).getCurrentTextColor() == unread) == unanswered;
            }
        };
    }

    static Callable<Boolean> stored(final ListView list, final String title) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int i = row(list, title);
                return i >= 0 && ((Survey) list.getAdapter().getItem(i)).isCached();
            }
        };
    }

    /** The drawer's surveys entry shows the count ("" for none). */
    static Callable<Boolean> badge(final MainActivity main, final String count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An empty count means drawerBadge must return null; any other count must match
                // the badge text exactly, as "1" does.
                return count.isEmpty() ? drawerBadge(main, 4) == null : count.equals(drawerBadge(main, 4));
            }
        };
    }

    /** Taps the survey's row and waits until its pages show. */
    static SurveyDetailsActivity open(MainActivity main, ListView list, String title) {
        int i = row(list, title);
        // The row index is passed as both position and id, with no row view.
        list.performItemClick(null, i, i);
        final SurveyDetailsActivity details = next(main, SurveyDetailsActivity.class);
        // An open survey (isCanVote) shows the vote pager and any other survey shows the chart
        // pager, so the wait watches the one that will appear.
        final int pager = ((Survey) list.getAdapter().getItem(i)).isCanVote() ? R.id.survey_vote_pager : R.id.survey_chart_pager;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewPager shown = (ViewPager) details.findViewById(pager);
                // The pager must be visible, have pages, and have a view for page 0, because page
                // returns null until the fragment's view exists.
                return shown != null && shown.getVisibility() == View.VISIBLE && shown.getAdapter() != null
                        && shown.getAdapter().getCount() > 0 && page(details, pager, 0) != null;
            }
        });
        return details;
    }

    /** A new screen from the shown one's saved state, as after the app's process was killed; waits until its pages show. */
    static SurveyDetailsActivity restored(SurveyDetailsActivity shown, final int pager) {
        Bundle saved = new Bundle();
        // The state is saved by the platform's own call, and the old screen is finished before a
        // new one is set up from the same intent and that bundle.
        new Instrumentation().callActivityOnSaveInstanceState(shown, saved);
        shown.finish();
        final SurveyDetailsActivity again = Robolectric.buildActivity(SurveyDetailsActivity.class, shown.getIntent())
                .setup(saved).get();
        waitUntil(() -> {
            ViewPager pages = (ViewPager) again.findViewById(pager);
            // This waits for page 1, not page 0, so the pager needs at least two pages; callers
            // read page 1 straight away.
            return pages.getAdapter() != null && pages.getAdapter().getCount() > 1 && page(again, pager, 1) != null;
        });
        return again;
    }

    static View page(Activity details, int pager, int position) {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) ((ViewPager) details.findViewById(pager)).getAdapter();
        // Gives null while the fragment returned by getItem has no view, which is why open and
        // restored wait before reading pages.
        return ((Fragment) adapter.getItem(position)).getView();
    }

    /** Ticks (or unticks) the answer with this text. */
    static void pick(View page, String answer) {
        for (View v : find(page, CompoundButton.class)) {
            // A click toggles a checkbox, so picking the same answer twice unticks it; an answer
            // text that is not found fails the test.
            if (((CompoundButton) v).getText().toString().equals(answer)) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no answer " + answer);
    }

    static List<View> find(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(root);
        // ListViews are not descended into, so their row views are left out. A ListView that
        // matches the type is still returned, and otherAnswers relies on that.
        if (root instanceof ViewGroup && !(root instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : find(root, TextView.class)) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    static List<String> otherAnswers(View chart) {
        List<String> answers = new ArrayList<>();
        for (View v : find(chart, ListView.class)) {
            // Hidden lists are skipped, and items that are not SurveyAnswer are ignored.
            if (v.getVisibility() != View.VISIBLE) continue;
            Adapter adapter = ((ListView) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof SurveyAnswer) answers.add(((SurveyAnswer) adapter.getItem(i)).getContent());
            }
        }
        return answers;
    }
}
