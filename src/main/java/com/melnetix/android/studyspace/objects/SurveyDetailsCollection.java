/*
 * Turns the server's survey JSON into Survey, SurveyQuestion and SurveyAnswer objects held on one
 * mutable collection. parseJsonObject reads one element's "survey" object into info, appends its
 * questions (each with its answers) to questionList, then attaches custom answers to questions
 * already in that list; parseSurveysJsonArray calls it once per array element and gathers each
 * resulting info. Both methods write the same two fields, so questions pile up across calls and
 * are never cleared, while info holds only the latest survey. Missing keys fall back to the
 * org.json opt defaults: 0, empty string or false.
 */
package com.melnetix.android.studyspace.objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyDetailsCollection {
    /**
     * Set to a new Survey as soon as a "survey" object is found, before any question is read; a
     * later JSONException leaves it set with whatever was read up to the failure.
     */
    private Survey info;

    public Survey getInfo() {
        return info;
    }

    public void setInfo(Survey info) {
        this.info = info;
    }

    public List<SurveyQuestion> getQuestionList() {
        return questionList;
    }

    public void setQuestionList(List<SurveyQuestion> questionList) {
        this.questionList = questionList;
    }

    /**
     * Starts empty from the constructor and only grows during parsing; the setter swaps in another
     * list, and parsing appends to whichever list is set at the time.
     */
    private List<SurveyQuestion> questionList;

    public SurveyDetailsCollection() {
        questionList=new ArrayList<SurveyQuestion>();
    }

    /**
     * Returns one Survey per array element. An element that throws a JSONException, or lacks its
     * survey object (info stays null then), is logged and skipped, so the list can be shorter than
     * the array. Every element is parsed into this instance. Info ends up as the last element's
     * survey, and the question list keeps all questions from every element.
     */
    public List<Survey>parseSurveysJsonArray(JSONArray jsonArray){
        List<Survey> surveyList=new ArrayList<>();
        if(jsonArray.length()>0){
            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject;
                try {
                    jsonObject=jsonArray.getJSONObject(i);
                    info=null;
                    parseJsonObject(jsonObject);
                    if(info!=null){
                        surveyList.add(info);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return surveyList;
    }

    /**
     * Returns this even when parsing fails. A missing "survey" key throws before info is assigned,
     * so info keeps its earlier value; a JSONException later, inside the questions or custom
     * answers, stops parsing there but keeps the questions already appended.
     */
    public SurveyDetailsCollection parseJsonObject(JSONObject jsonObject) {
        try {
            JSONObject srv=jsonObject.getJSONObject("survey");
            info=new Survey();
            info.setId(srv.optInt("id"));
            info.setTitle(srv.optString("title"));
            info.setGroupId(srv.optInt("group_id"));

            info.setAuthorId(srv.optInt("author_id"));
            info.setGroupName(srv.optString("group_name"));
            info.setDescription(srv.optString("description"));
            info.setStartAt(srv.optString("start_at"));
            info.setStopAt(srv.optString("stop_at"));
            info.setQuestionsCount(srv.optInt("questions_count"));
            info.setVotersCount(srv.optInt("voters_count"));
            info.setCreatedAt(srv.optString("created_at"));
            info.setUpdatedAt(srv.optString("updated_at"));
            info.setAvailable(srv.optBoolean("available"));
            info.setClosed(srv.optBoolean("closed"));
            info.setAuthorName(srv.optString("author_name"));
            info.setCanVote(srv.optBoolean("can_vote"));

            JSONArray surveyQuestionsArray;
            // survey_questions is optional, but each element must wrap its data in a
            // "survey_question" object; one element without it ends parsing of this survey,
            // skipping its custom answers too.
            if(srv.has("survey_questions")){
                surveyQuestionsArray=srv.getJSONArray("survey_questions");
                if(surveyQuestionsArray.length()>0){
                    for(int i=0;i<surveyQuestionsArray.length();i++){
                        JSONObject q=surveyQuestionsArray.getJSONObject(i);
                        JSONObject questionJson=q.getJSONObject("survey_question");
                        SurveyQuestion surveyQuestion=new SurveyQuestion();
                        List<SurveyAnswer> answersList=new ArrayList<SurveyAnswer>();
                        surveyQuestion.setId(questionJson.optInt("id"));
                        surveyQuestion.setSurveyId(questionJson.optInt("survey_id"));

                        // Group id comes from the enclosing survey, not from the question JSON;
                        // answers below take both group id and survey id from the survey the same
                        // way.
                        surveyQuestion.setGroupId(info.getGroupId());

                        surveyQuestion.setTitle(questionJson.optString("title"));
                        surveyQuestion.setDescription(questionJson.optString("description"));

                        surveyQuestion.setPattern(questionJson.optInt("pattern"));
                        surveyQuestion.setAnswersCount(questionJson.optInt("answers_count"));
                        surveyQuestion.setCustomAnswersCount(questionJson.optInt("custom_answers_count"));

                        surveyQuestion.setAnswerCount(questionJson.optInt("answer_count"));
                        // With no survey_answers key the question still gets an empty, non-null
                        // answer list.
                        if(questionJson.has("survey_answers")){
                            JSONArray sa=questionJson.getJSONArray("survey_answers");
                            if(sa.length()>0){
                                for(int ii=0;ii<sa.length();ii++){
                                    JSONObject a=sa.getJSONObject(ii);

                                    JSONObject qa=a.getJSONObject("survey_answer");
                                    SurveyAnswer surveyAnswer=new SurveyAnswer();
                                    surveyAnswer.setId(qa.optInt("id"));
                                    surveyAnswer.setSurveyQuestionId(qa.optInt("survey_question_id"));

                                    surveyAnswer.setGroupId(info.getGroupId());
                                    surveyAnswer.setSurveyId(info.getId());

                                    surveyAnswer.setContent(qa.optString("content"));

                                    surveyAnswer.setVotersCount(qa.optInt("voters_count"));

                                    answersList.add(surveyAnswer);
                                }
                            }
                        }
                        surveyQuestion.setAnswers(answersList);
                        getQuestionList().add(surveyQuestion);
                    }
                }
            }
            // Custom answers sit at survey level and name their question by question_id, so they
            // are read only after the questions exist.
            if(srv.has("custom_answers")){

                JSONArray csa=srv.getJSONArray("custom_answers");
                for(int i=0;i<csa.length();i++){
                    JSONObject ca=csa.getJSONObject(i);
                    JSONObject a=ca.getJSONObject("custom_answer");
                    SurveyAnswer customAnswer=new SurveyAnswer();
                    customAnswer.setCustomAnswer(true);
                    customAnswer.setId(a.optInt("id"));

                    customAnswer.setUserId(a.optInt("user_id"));
                    customAnswer.setSurveyQuestionId(a.optInt("question_id"));

                    customAnswer.setContent(a.optString("custom"));
                    customAnswer.setCreatedAt(a.optString("created_at"));
                    // Scans the whole accumulated list, so a question left from an earlier parse
                    // with the same id can also receive the answer. The first id match wins and an
                    // unmatched answer is dropped; for example, question_id 7 against questions 5
                    // and 7 lands on 7 and the scan stops.
                    for(int j = 0; j< getQuestionList().size(); j++){
                        SurveyQuestion question= getQuestionList().get(j);
                        if(customAnswer.getSurveyQuestionId()==question.getId()){
                            question.getCustomSurveyAnswers().add(customAnswer);
                            break;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }


}
