package com.melnetix.android.studyspace.collections;

import com.melnetix.android.studyspace.objects.Chapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of Chapter objects
 */
public class ChapterCollection
{
    /**
     * List of chapters
     */
    private List<Chapter> chapters;


    public ChapterCollection()
    {
        this.chapters = new ArrayList<Chapter>();
    }

    public List<Chapter> getChapters()
    {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters)
    {
        this.chapters = chapters;
    }

    /**
     * The id is a position in the list; a null list or an id at or past its size gives null.
     */
    public Chapter getChapter(int id)
    {
        return (chapters != null && id < chapters.size()) ? chapters.get(id) : null;
    }

    /**
     * Method that parses JSONArray and converts in to List of Chapters
     *
     * @param json JSON array that contains data to parse
     * @return Collection of Chapter objects
     */
    public static ChapterCollection parseJsonObject(JSONArray json)
    {
        ChapterCollection collection = new ChapterCollection();

        // A null or empty array gives an empty collection, never null.
        if (json != null && json.length() > 0) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject chapter = json.getJSONObject(i);
                    collection.chapters.add(Chapter.parseJsonObject(chapter));
                }
            } catch (JSONException e) {
                // The first malformed element ends parsing; chapters parsed before it are kept.
                e.printStackTrace();
            }
        }

        return collection;
    }
}
