package com.melnetix.android.studyspace.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A survey question. pattern: 1 multiple, 2 multiple with other, 3 single, 4 single with other.
 * The custom answers list starts empty, never null.
 */
public class SurveyQuestion {
    private int id;
    private int surveyId;
    private int groupId;
    private String title;
    private String description;
    private int pattern;
    private int answersCount;
    private int customAnswersCount;
    private int answerCount;
    private List<SurveyAnswer> answers;
    private List<SurveyAnswer> customSurveyAnswers = new ArrayList<SurveyAnswer>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(int surveyId) {
        this.surveyId = surveyId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPattern() {
        return pattern;
    }

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public int getAnswersCount() {
        return answersCount;
    }

    public void setAnswersCount(int answersCount) {
        this.answersCount = answersCount;
    }

    public int getCustomAnswersCount() {
        return customAnswersCount;
    }

    public void setCustomAnswersCount(int customAnswersCount) {
        this.customAnswersCount = customAnswersCount;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public List<SurveyAnswer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<SurveyAnswer> answers) {
        this.answers = answers;
    }

    public List<SurveyAnswer> getCustomSurveyAnswers() {
        return customSurveyAnswers;
    }

    public void setCustomSurveyAnswers(List<SurveyAnswer> customSurveyAnswers) {
        this.customSurveyAnswers = customSurveyAnswers;
    }
}
