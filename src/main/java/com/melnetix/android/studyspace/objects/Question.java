package com.melnetix.android.studyspace.objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A study question of a book. answer is the user's answer, or null when unanswered.
 */
public class Question {
    private int id;
    private int bookId;
    private String text;
    private String heading;
    private String createdAt;
    private String updatedAt;
    private QuestionAnswer answer;

    /**
     * Reads the inner "book_question" object. The user's answer is the first element of
     * "user_questions", wrapped as {"user_question": {...}}; without one the answer stays null.
     */
    public static Question parseJsonObject(JSONObject jsonObject) throws JSONException {
        Question question = new Question();
        question.setId(jsonObject.optInt("id"));
        question.setBookId(jsonObject.optInt("book_id"));
        question.setText(jsonObject.optString("text"));
        question.setHeading(jsonObject.optString("heading"));
        question.setCreatedAt(jsonObject.optString("created_at"));
        question.setUpdatedAt(jsonObject.optString("updated_at"));

        JSONArray answers = jsonObject.optJSONArray("user_questions");
        if (answers != null && answers.length() > 0) {
            JSONObject answerJson = answers.getJSONObject(0).getJSONObject("user_question");
            QuestionAnswer answer = new QuestionAnswer();
            answer.setId(answerJson.optInt("id"));
            answer.setQuestionId(question.getId());
            answer.setBookId(question.getBookId());
            answer.setUserId(answerJson.optInt("user_id"));
            answer.setAnswer(answerJson.optString("answer"));
            answer.setCreatedAt(answerJson.optString("created_at"));
            answer.setUpdatedAt(answerJson.optString("updated_at"));
            question.setAnswer(answer);
        }
        return question;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public QuestionAnswer getAnswer() {
        return answer;
    }

    public void setAnswer(QuestionAnswer answer) {
        this.answer = answer;
    }
}
