/*
 * Draws one survey question's results as a pie chart with a legend row per answer and a "voted"
 * total. Questions with pattern 2 or 4 also get an extra "other" slice, followed by a list of the
 * custom answers. newInstance stores the question and a Utils directly in fields, onCreateView
 * finds the chart container, and onActivityCreated creates the custom-answer ListView before
 * calling buildChart, which needs that list because it appends it to the container. buildChart
 * gives each answer a color by its index and uses it for both the slice renderer and the legend
 * swatch, saving the "other" color so the list divider can match it. updateChart clears the
 * container and rebuilds everything from the current question.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.MetricsConverter;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.SurveyAnswer;
import com.melnetix.android.studyspace.objects.SurveyQuestion;
import com.melnetix.android.studyspace.widgets.adapters.OtherAnswersAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class SurveyChartPageFragment extends Fragment {

    /**
     * Created in code in onActivityCreated, not inflated; buildChart appends it to chartContainer
     * on every build, so it must exist before the first build.
     */
    private ListView otherAnswersListView;
    /**
     * Backing list handed to OtherAnswersAdapter; buildChart clears and refills this same
     * instance, so an existing adapter shows the new rows after notifyDataSetChanged without
     * needing a new list.
     */
    private List<SurveyAnswer> otherAnswers = new ArrayList<SurveyAnswer>();

    private LinearLayout chartContainer;
    private TextView tvEmptyChart;

    /**
     * Set by buildChart from the question's pattern; decides whether the other slice is drawn and
     * whether the custom answer list is shown.
     */
    private boolean hasOtherAnswers;
    /**
     * Color of the other slice, saved by addOtherAnswerToChart so the list divider matches it;
     * keeps its previous value, 0 at first, when no other slice is built.
     */
    private int otherAnswerColor;

    private OtherAnswersAdapter otherAnswersAdapter;

    private SurveyQuestion surveyQuestion;

    private Utils utils;
    /**
     * Recreated on every buildChart; holds one SimpleSeriesRenderer per slice, added in the same
     * order as the CategorySeries values so the chart pairs each value with its color.
     */
    private DefaultRenderer chartDefaultRenderer;

    // Fixed palette for the first answers; answers beyond it get a random color
    private final int colors[] = {
            Color.parseColor("#B27A86"),
            Color.parseColor("#D9A300"),
            Color.parseColor("#A3D900"),
            Color.parseColor("#4676B9"),
            Color.parseColor("#739B75"),
            Color.parseColor("#6B76B2"),
            Color.parseColor("#53935F"),
            Color.parseColor("#4E5C3F"),
            Color.parseColor("#BCC25C"),
            Color.parseColor("#9F6FA2"),
            Color.parseColor("#AEA57A"),
            Color.parseColor("#5B3EBE"),
            Color.parseColor("#9295C4"),
            Color.parseColor("#A74E85"),
            Color.parseColor("#00B285")};

    /**
     * Sets the question and Utils as plain fields rather than through the arguments Bundle, so
     * only instances made here have them; an instance built by the no-argument constructor has
     * both null, and onActivityCreated then skips building.
     */
    public static SurveyChartPageFragment newInstance(SurveyQuestion question) {
        SurveyChartPageFragment pageFragment = new SurveyChartPageFragment();
        pageFragment.surveyQuestion = question;
        pageFragment.utils = new Utils();
        return pageFragment;
    }

    public SurveyChartPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_chart_page, container, false);
        chartContainer = (LinearLayout) rootView.findViewById(R.id.survey_chart_container);
        return rootView;
    }

    /**
     * This method build chart and its legends
     *
     * @param question
     */
    private void buildChart(SurveyQuestion question) {
        // Cleared and refilled in place because the adapter holds a reference to this list.
        otherAnswers.clear();
        otherAnswers.addAll(question.getCustomSurveyAnswers());
        hasOtherAnswers = surveyQuestion.getPattern() == 2 || surveyQuestion.getPattern() == 4;
        int textSize = 14;
        int small_legend = 10;

        LinearLayout legendsLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams legendsLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // This params object is reused later for the voted TextView, so both get the 10 dp bottom
        // margin.
        legendsLayoutParams.bottomMargin = (int) MetricsConverter.getPxFromDp(10);

        // Create question Textview
        LinearLayout.LayoutParams titleLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tvQuestionTitle = new TextView(getActivity());
        tvQuestionTitle.setLayoutParams(titleLayoutParams);
        tvQuestionTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        legendsLayout.setOrientation(LinearLayout.VERTICAL);
        legendsLayout.setLayoutParams(legendsLayoutParams);
        String questionTitle = question.getTitle();
        tvQuestionTitle.setText(questionTitle);
        tvQuestionTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvQuestionTitle.setTextSize(MetricsConverter.getPxFromSp(textSize));

        // answersCount is the number of predefined answers, used as the loop bound and as the
        // other slice's palette index, while answerCount from getAnswerCount is the voter total
        // used for percentages, the voted line and the empty-chart check.
        int answersCount = question.getAnswers().size();

        chartDefaultRenderer = new DefaultRenderer();
        CategorySeries answerSeries = new CategorySeries(questionTitle);
        int answerCount = question.getAnswerCount();
        // The series value, its renderer and its legend row are added in the same iteration, so
        // index j lines up across all three.
        for (int j = 0; j < answersCount; j++) {
            SurveyAnswer answer = question.getAnswers().get(j);
            // Add each answer to chart data
            String answerTitle = answer.getContent();
            answerSeries.add(answerTitle, answer.getVotersCount());
            SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
            int color;
            // Indexes 0 to 14 use the palette; for example the sixteenth answer (j = 15) gets a
            // random color, which changes on every rebuild.
            if (j < colors.length) {
                color = colors[j];
            } else {
                color = generateColor();
            }
            renderer.setColor(color);
            chartDefaultRenderer.addSeriesRenderer(renderer);
            // add each answer to legends
            legendsLayout.addView(getLegendView(answer, color, answerCount));
        }

        // Passing answersCount as pos gives the other slice the next palette slot; with 4 answers
        // it takes colors[4].
        if (hasOtherAnswers)
            addOtherAnswerToChart(answerSeries, legendsLayout, chartDefaultRenderer, answersCount);
        configureChartRenderer();

        RelativeLayout viewGroup = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) MetricsConverter.getPxFromDp(200));
        params.topMargin = (int) MetricsConverter.getPxFromDp(15);
        viewGroup.setLayoutParams(params);

        // Create voted Textview
        TextView voted = new TextView(getActivity());
        voted.setLayoutParams(legendsLayoutParams);
        voted.setGravity(Gravity.CENTER_HORIZONTAL);
        voted.setTextSize(MetricsConverter.getPxFromSp(small_legend));
        voted.setTextColor(getResources().getColor(R.color.grey));
        voted.setText(getString(R.string.voted) + " " + answerCount);

        // The pie view is built even when there are no votes, but then it is not added; the text
        // created below takes its place.
        View pieChartView = ChartFactory.getPieChartView(getActivity(), answerSeries, chartDefaultRenderer);
        if (answerCount == 0) {
            tvEmptyChart = new TextView(getActivity());
            RelativeLayout.LayoutParams emptyChartParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            emptyChartParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            tvEmptyChart.setLayoutParams(emptyChartParams);
            tvEmptyChart.setText("No votes");
            tvEmptyChart.setTextSize(MetricsConverter.getPxFromSp(16));
        }
        // Exactly one child goes into the 200 dp RelativeLayout: the centred No votes text when
        // the voter total is 0, otherwise the pie.
        viewGroup.addView(answerCount == 0 ? tvEmptyChart : pieChartView);
        // The order of addition sets the vertical order: title, chart, legends, custom answer
        // list, voted total. The ListView must have no parent at this point, which updateChart
        // ensures by calling removeAllViews first.
        chartContainer.addView(tvQuestionTitle);
        chartContainer.addView(viewGroup);
        chartContainer.addView(legendsLayout);
        chartContainer.addView(otherAnswersListView);
        chartContainer.addView(voted);
    }

    private void addOtherAnswerToChart(CategorySeries answerSeries,
                                       LinearLayout legendsLayout,
                                       DefaultRenderer chartDefaultRenderer,
                                       int pos) {
        // Appends one slice valued by the question's custom answers count, plus a matching legend
        // row built from a throwaway SurveyAnswer that is not put into otherAnswers.
        String answerTitle = getString(R.string.other_answer);
        answerSeries.add(answerTitle, surveyQuestion.getCustomAnswersCount());

        SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
        int color;
        if (pos < colors.length) {
            color = colors[pos];
        } else {
            color = generateColor();
        }
        // Kept so updateChart and onActivityCreated can tint the list divider with the slice
        // color.
        otherAnswerColor = color;
        renderer.setColor(color);
        chartDefaultRenderer.addSeriesRenderer(renderer);

        SurveyAnswer answer = new SurveyAnswer();
        answer.setContent(getString(R.string.other_answer));
        answer.setVotersCount(surveyQuestion.getCustomAnswersCount());
        // The percent is taken against the same voter total as the regular answers.
        legendsLayout.addView(getLegendView(answer, color, surveyQuestion.getAnswerCount()));
    }

    /**
     * Only stores the question; nothing is redrawn until updateChart runs.
     */
    public void setQuestion(SurveyQuestion question) {
        surveyQuestion = question;
    }

    /**
     * Does nothing until onCreateView has set chartContainer, nor while the page is not added (the
     * pager has dropped it; onActivityCreated builds it again when it comes back). buildChart
     * refills otherAnswers, so the custom answers list is then filled, shown or hidden and sized
     * again.
     */
    public void updateChart() {
        if (chartContainer != null && isAdded()) {
            // Removing all children also detaches the ListView, so buildChart can add it again; a
            // View cannot have two parents.
            chartContainer.removeAllViews();
            buildChart(surveyQuestion);
            // The adapter may not exist yet if onActivityCreated found no custom answers; in that
            // case it is created here over the shared otherAnswers list.
            if (otherAnswersAdapter == null) {
                otherAnswersAdapter = new OtherAnswersAdapter(otherAnswers, getActivity());
                otherAnswersListView.setAdapter(otherAnswersAdapter);
            }
            otherAnswersAdapter.notifyDataSetChanged();
            otherAnswersListView.setDivider(new ColorDrawable(otherAnswerColor));
            otherAnswersListView.setDividerHeight((int) MetricsConverter.getPxFromDp(1));
            // Hidden unless the pattern allows other answers and at least one custom answer was
            // loaded.
            otherAnswersListView.setVisibility(hasOtherAnswers && !otherAnswers.isEmpty() ? View.VISIBLE : View.GONE);
            utils.calculateListviewHeight(otherAnswersListView);
        }
    }

    /**
     * This method generates color for new answers
     *
     * @return rgb color key for chart
     */
    private int generateColor() {
        // A new Random is made on each call and each channel comes from nextInt(255), so values
        // run 0 to 254 and repeat calls give different colors.
        Random rand = new Random();
        int r = rand.nextInt(255);
        int g = rand.nextInt(255);
        int b = rand.nextInt(255);
        return Color.rgb(r, g, b);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the custom-answer ListView in code before the first buildChart, which adds it to
        // the container.
        LinearLayout.LayoutParams listViewParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        listViewParams.topMargin = (int) MetricsConverter.getPxFromDp(4);
        listViewParams.bottomMargin = (int) MetricsConverter.getPxFromDp(2);
        otherAnswersListView = new ListView(getActivity());
        otherAnswersListView.setLayoutParams(listViewParams);
        // Empty header and footer views with their dividers enabled put a divider line above the
        // first row and below the last, as well as between rows.
        otherAnswersListView.setHeaderDividersEnabled(true);
        otherAnswersListView.setFooterDividersEnabled(true);
        otherAnswersListView.addFooterView(new View(getActivity()));
        otherAnswersListView.addHeaderView(new View(getActivity()));
        // Null when the fragment was not made through newInstance and setQuestion has not run; the
        // chart then stays empty until updateChart.
        if (surveyQuestion != null) {
            buildChart(surveyQuestion);
            // Right after buildChart, the question's own custom answer list and the refilled
            // otherAnswers hold the same items.
            if (hasOtherAnswers && !surveyQuestion.getCustomSurveyAnswers().isEmpty()) {
                if (otherAnswersAdapter == null) {
                    otherAnswersAdapter = new OtherAnswersAdapter(otherAnswers, getActivity());
                } else {
                    otherAnswersAdapter.notifyDataSetChanged();
                }
                otherAnswersListView.setDivider(new ColorDrawable(otherAnswerColor));
                otherAnswersListView.setDividerHeight((int) MetricsConverter.getPxFromDp(1));
                otherAnswersListView.setAdapter(otherAnswersAdapter);

                // Utils.calculateListviewHeight runs on the main looper 600 ms after this is
                // posted, not straight away.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        utils.calculateListviewHeight(otherAnswersListView);
                    }
                }, 600);
            } else {
                otherAnswersListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one legend row: a 25 dp color square, then a vertical pair of the answer text and a
     * line with its percent and vote count.
     */
    private View getLegendView(SurveyAnswer answer, int answerColor, int answerCount) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView questionLabel = new TextView(getActivity());
        questionLabel.setLayoutParams(params);

        TextView questionVotes = new TextView(getActivity());
        questionVotes.setLayoutParams(params);

        ImageView imageView = new ImageView(getActivity());
        int imageW = (int) MetricsConverter.getPxFromDp(25);
        int imageH = (int) MetricsConverter.getPxFromDp(25);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageW, imageH);
        imageParams.rightMargin = (int) MetricsConverter.getPxFromDp(10);
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(imageParams);


        //  configure text size and set text
        questionLabel.setTextSize(MetricsConverter.getPxFromSp(10));
        questionLabel.setText(answer.getContent());
        //  calculate and show voted percents
        int votesPercent = (int) (((float) answer.getVotersCount() / (float) answerCount) * 100);
        questionVotes.setTextSize(MetricsConverter.getPxFromSp(8));
        questionVotes.setTextColor(getResources().getColor(R.color.grey));
        questionVotes.setText(votesPercent + "%, " + answer.getVotersCount() + " " + getString(R.string.votes_count));
        imageView.setImageDrawable(new ColorDrawable(answerColor));

        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(params);
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(params);
        linearLayout.addView(questionLabel);
        linearLayout.addView(questionVotes);
        container.addView(imageView);
        container.addView(linearLayout);
        return container;
    }

    /**
     * Turns off the library's own legend, labels and values, since getLegendView draws the legend
     * here, and disables zoom and pan; setInScroll marks the chart as sitting inside a scrolling
     * parent.
     */
    private void configureChartRenderer() {
        chartDefaultRenderer.setDisplayValues(false);
        chartDefaultRenderer.setExternalZoomEnabled(false);
        chartDefaultRenderer.setShowLegend(false);
        chartDefaultRenderer.setPanEnabled(false);
        chartDefaultRenderer.setZoomEnabled(false);
        chartDefaultRenderer.setChartTitleTextSize(22);
        chartDefaultRenderer.setScale(1.3f);
        chartDefaultRenderer.setInScroll(true);
        chartDefaultRenderer.setShowLabels(false);
    }
}
