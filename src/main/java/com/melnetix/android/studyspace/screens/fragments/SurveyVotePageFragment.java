/*
 * Shows one survey question as a page, with its title, its vote count, and either radio buttons
 * (one choice) or checkboxes (several choices), optionally followed by an "other" option with a
 * free-text field. Each change of selection or of the other text is reported to the hosting
 * activity through SurveyDetailsFragment.OnFragmentInteractionListener. The flow is: newInstance
 * stores the question, onAttach casts the activity to the listener, onCreateView inflates the
 * layout, and onActivityCreated builds the answer views. The change listeners, the vote click and
 * the public getters all share the other-answer state in hasCustomAnswer, isOtherAnswerSelected
 * and otherTextField.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.Utils;
import com.melnetix.android.studyspace.objects.SurveyAnswer;
import com.melnetix.android.studyspace.objects.SurveyQuestion;

public class SurveyVotePageFragment extends Fragment {

    private SurveyQuestion surveyQuestion;
    private boolean isTheLastPage;
    private TextView questionTitle;
    private TextView questionVoted;
    private SurveyDetailsFragment.OnFragmentInteractionListener mListener;
    private LinearLayout container;
    private LinearLayout checkBoxGroup;

    /**
     * Set in buildUI from the question pattern: true for pattern 2 or 4, which add the "other"
     * option.
     */
    private boolean hasCustomAnswer = false;
    /**
     * Tracks whether the "other" option is currently checked; it is updated only through
     * onOtherAnswerSelected.
     */
    private boolean isOtherAnswerSelected = false;
    /**
     * Stays null unless the question offers "other" and has at least one answer, because it is
     * created inside the answer loop at the last index.
     */
    private EditText otherTextField;

    /**
     * Voting is refused with an error dialog only when "other" is offered and selected but its
     * text is empty; in every other case the activity's onVote is called.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hasCustomAnswer && isOtherAnswerSelected && TextUtils.isEmpty(otherTextField.getText().toString())) {
                new Utils().showErrorDialog(getActivity(), getString(R.string.other_answer_empty));
            } else {
                mListener.onVote();
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mCheckBoxCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // In checkBoxGroup the answers sit at indexes 0 to size-1, the other checkbox at size,
            // and the text field at size+1. For example, with 3 answers the other checkbox is
            // child 3.
            int checkedPosition = checkBoxGroup.indexOfChild(buttonView);

            // Checking or unchecking the other box enables or disables its text field to match.
            if (checkedPosition == surveyQuestion.getAnswers().size() && hasCustomAnswer) {

                if (otherTextField != null) {
                    otherTextField.setEnabled(isChecked);
                }
            }

            if (checkedPosition < surveyQuestion.getAnswers().size()) {
                // The child index equals the answer's position in the question's list, so it maps
                // straight to the answer id.
                Integer answerId = surveyQuestion.getAnswers().get(checkedPosition).getId();
                mListener.onMultiChoiceAnswerChecked(surveyQuestion.getId(), answerId, isChecked);
            } else {
                // Only the other checkbox reaches this branch, because the text field is not a
                // CompoundButton and never fires this listener. Its current text is reported
                // together with the checked state.
                onOtherAnswerSelected(isChecked, false);
                mListener.onMultiChoiceOtherAnswerChecked(surveyQuestion.getId(), otherTextField.getText().toString(), isChecked);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener radioButtonChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The id of the newly checked button is turned into its child index, which is laid out
            // like the checkbox case: the answers first, then the other button at index size.
            int checkedPosition = group.indexOfChild(group.findViewById(checkedId));

            if (checkedPosition == surveyQuestion.getAnswers().size() && hasCustomAnswer) {
                if (otherTextField != null) {
                    otherTextField.setEnabled(true);
                    // Selecting the other radio button reports its current text right away, and
                    // registers a watcher that reports later edits as single-choice changes.
                    onOtherAnswerSelected(true, true);
                    mListener.onSingleOtherAnswerChecked(surveyQuestion.getId(), otherTextField.getText().toString(), true);
                }
            }  else {
                // Choosing a regular answer reports it, clears the other selection and reports an
                // empty, unchecked other answer, so any earlier other text is dropped for this
                // question.
                mListener.onSingleAnswerChecked(surveyQuestion.getId(), surveyQuestion.getAnswers().get(checkedPosition).getId());
                onOtherAnswerSelected(false, true);
                mListener.onSingleOtherAnswerChecked(surveyQuestion.getId(), "", false);

                if (otherTextField != null) {
                    otherTextField.setEnabled(false);
                }

            }
        }
    };

    /**
     * The question and page flag are kept only in fields, not in arguments, so the instance is
     * retained across configuration changes to keep them. A page that the system recreates after
     * the process was killed has no question and builds nothing; SurveyDetailsActivity replaces its
     * survey fragment, and so its pages, when it is created again.
     */
    public static SurveyVotePageFragment newInstance(SurveyQuestion surveyQuestion, boolean isTheLastPage) {
        SurveyVotePageFragment fragment = new SurveyVotePageFragment();
        fragment.surveyQuestion = surveyQuestion;
        fragment.isTheLastPage = isTheLastPage;
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_survey_vote_page, container, false);
        this.container = (LinearLayout) view.findViewById(R.id.survey_questions_container);
        this.questionTitle = (TextView) view.findViewById(R.id.tv_survey_question_title);
        this.questionVoted = (TextView) view.findViewById(R.id.tv_survey_question_voted);

        //Vote button
        Button voteButton = (Button) view.findViewById(R.id.btn_vote_survey);
        // The vote button is shown only on the last page of the survey.
        voteButton.setVisibility(isTheLastPage ? View.VISIBLE : View.GONE);
        voteButton.setOnClickListener(clickListener);

        if (voteButton.getVisibility() == View.GONE) {
            // The rule is added to the existing params object in place, which pins the voted-count
            // text to the bottom of its parent when no button takes that space.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) questionVoted.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }


        return view;
    }

    /**
     * The answer views are built here, after onCreateView has found the container and title views,
     * because they are created with getActivity() as context. Nothing is built without a question.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (surveyQuestion != null) {
            buildUI();
        }
    }

    /**
     * Pattern 3 or 4 gives a single-choice question and pattern 1 or 2 a multiple-choice one,
     * where 4 and 2 also add "other". Any other pattern shows only the title and the count, and
     * hasCustomAnswer stays false.
     */
    private void buildUI() {

        //Fill main question info
        questionTitle.setText(surveyQuestion.getTitle());
        questionVoted.setText(getString(R.string.voted) + " " + surveyQuestion.getAnswerCount());

        if (surveyQuestion.getPattern() == 3 || surveyQuestion.getPattern() == 4) {
            hasCustomAnswer = surveyQuestion.getPattern() == 4;
            buildSingleQuestionUI();
        } else if (surveyQuestion.getPattern() == 1 || surveyQuestion.getPattern() == 2) {
            hasCustomAnswer = surveyQuestion.getPattern() == 2;
            buildMultipleQuestionUI();
        }
    }

    private void buildMultipleQuestionUI() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // A plain LinearLayout is used rather than a RadioGroup, so several boxes can be checked
        // at once. Its child indexes drive mCheckBoxCheckedChangeListener.
        checkBoxGroup = new LinearLayout(getActivity());
        checkBoxGroup.setOrientation(LinearLayout.VERTICAL);
        checkBoxGroup.setLayoutParams(params);

        int answersCount = surveyQuestion.getAnswers().size();
        for (int i = 0; i < answersCount; i++) {
            SurveyAnswer answer = surveyQuestion.getAnswers().get(i);
            CheckBox answerCheckBox = new CheckBox(getActivity());
            answerCheckBox.setLayoutParams(params);
            answerCheckBox.setText(answer.getContent());
            // One shared listener serves every checkbox and tells them apart by their index in
            // checkBoxGroup.
            answerCheckBox.setOnCheckedChangeListener(mCheckBoxCheckedChangeListener);
            checkBoxGroup.addView(answerCheckBox);

            // The other checkbox and its text field are appended after the last real answer, so a
            // question with no answers gets no "other" option.
            if (i == (answersCount -1) && hasCustomAnswer) {
                CheckBox otherCheckBox = new CheckBox(getActivity());
                otherCheckBox.setLayoutParams(params);
                otherCheckBox.setOnCheckedChangeListener(mCheckBoxCheckedChangeListener);
                otherCheckBox.setText(getString(R.string.other_answer));

                otherTextField = new EditText(getActivity());
                otherTextField.setLayoutParams(params);
                // The field stays disabled until the other option is checked.
                otherTextField.setEnabled(false);

                checkBoxGroup.addView(otherCheckBox);
                checkBoxGroup.addView(otherTextField);

            }
        }

        container.addView(checkBoxGroup);

    }

    private void buildSingleQuestionUI() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        RadioGroup questionsGroup = new RadioGroup(getActivity());
        questionsGroup.setLayoutParams(params);
        // The listener is set on the group, which calls it with the checked child's id, instead of
        // on each button.
        questionsGroup.setOnCheckedChangeListener(radioButtonChangeListener);


        int answersCount = surveyQuestion.getAnswers().size();
        for (int i = 0; i < answersCount; i++) {
            SurveyAnswer answer = surveyQuestion.getAnswers().get(i);
            RadioButton answerRadioButton = new RadioButton(getActivity());
            answerRadioButton.setLayoutParams(params);
            answerRadioButton.setText(answer.getContent());
            // Adding the buttons to the RadioGroup is what makes them exclusive, so only one can
            // be checked at a time.
            questionsGroup.addView(answerRadioButton);

            if (i == (answersCount - 1) && hasCustomAnswer) {
                RadioButton otherRadioButton = new RadioButton(getActivity());
                otherRadioButton.setLayoutParams(params);
                otherRadioButton.setText(getString(R.string.other_answer));

                otherTextField = new EditText(getActivity());
                otherTextField.setLayoutParams(params);
                otherTextField.setEnabled(false);

                questionsGroup.addView(otherRadioButton);
                // The EditText is a child of the RadioGroup at index size+1, but since it is not a
                // RadioButton it takes no part in checking.
                questionsGroup.addView(otherTextField);

            }
        }

        container.addView(questionsGroup);

    }

    /**
     * Records the selection flag. On each call with true, it adds a new TextWatcher that forwards
     * the full text on every change, as a single- or multi-choice other answer depending on
     * isSingleOtherAnswer captured at that call.
     */
    private void onOtherAnswerSelected(boolean isOtherAnswerSelected, final boolean isSingleOtherAnswer) {
        this.isOtherAnswerSelected = isOtherAnswerSelected;

        if (otherTextField != null && isOtherAnswerSelected) {
            otherTextField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (isSingleOtherAnswer) {
                        mListener.onSingleOtherAnswerChecked(surveyQuestion.getId(), s.toString(), true);
                    } else {
                        mListener.onMultiChoiceOtherAnswerChecked(surveyQuestion.getId(), s.toString(), true);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }


    }

    public String getOtherAnswerText() {

        // Returns an empty string when the question has no other field.
        return this.otherTextField != null ? this.otherTextField.getText().toString() : "";

    }

    public boolean isHasCustomAnswer() {
        // True only when the question offers "other" and that option is currently selected.
        return hasCustomAnswer && isOtherAnswerSelected;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement the listener; otherwise the cast failure is
            // rethrown with a message that names the activity.
            mListener = (SurveyDetailsFragment.OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
