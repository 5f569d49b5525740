package com.melnetix.android.studyspace.collections;

import com.melnetix.android.studyspace.objects.Question;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of Question objects for current book
 */
public class QuestionCollection
{
    /**
     * List of questions
     */
    private List<Question> questions;


    public QuestionCollection()
    {
        this.questions = new ArrayList<Question>();
    }

    public List<Question> getQuestions()
    {
        return questions;
    }

    public void setQuestions(List<Question> questions)
    {
        this.questions = questions;
    }


    /**
     * Method that parses JSONArray and converts in to List of Question objects
     *
     * @param json JSON array that contains data to parse
     * @return Collection of Question objects
     */
    public static QuestionCollection parseJsonObject(JSONArray json)
    {
        QuestionCollection collection = new QuestionCollection();

        // A null or empty array gives an empty collection, never null.
        if (json != null && json.length() > 0) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject obj = json.getJSONObject(i);
                    // Each element wraps its question under a "book_question" key.
                    JSONObject questionObj = obj.getJSONObject("book_question");
                    collection.questions.add(Question.parseJsonObject(questionObj));
                }
            } catch (JSONException e) {
                // The first malformed element ends parsing; questions parsed before it are kept.
                e.printStackTrace();
            }
        }

        return collection;
    }
}
