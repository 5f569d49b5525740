package com.melnetix.android.studyspace.collections;

import com.melnetix.android.studyspace.objects.Comment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of Comment objects
 */
public class CommentCollection
{
    /**
     * List of comments
     */
    private List<Comment> comments;


    public CommentCollection()
    {
        this.comments = new ArrayList<Comment>();
    }

    public List<Comment> getComments()
    {
        return comments;
    }

    public void setComments(List<Comment> comments)
    {
        this.comments = comments;
    }

    /**
     * Method that parses JSONArray and converts in to List of Comment objects
     *
     * @param json JSON array that contains data to parse
     * @return Collection of Comment objects
     */
    public static CommentCollection parseJsonArray(JSONArray json)
    {
        CommentCollection collection = new CommentCollection();

        // A null or empty array gives an empty collection, never null.
        if (json != null && json.length() > 0) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject obj = json.getJSONObject(i);

                    // Each element wraps its comment under a "comment" key.
                    JSONObject commentJson = obj.getJSONObject("comment");
                    collection.comments.add(Comment.parseJsonObject(commentJson));
                }
            } catch (JSONException e) {
                // The first malformed element ends parsing; comments parsed before it are kept.
                e.printStackTrace();
            }
        }

        return collection;
    }
}
