/*
 * Turns a JSON array from a server response into a BookmarkCollection, handing each element to
 * Bookmark.parseJsonObject. The two static factories cover two array shapes: in one, each element
 * wraps the bookmark under a "bookmark" key; in the other, each element is the bookmark itself.
 */
package com.melnetix.android.studyspace.collections;

import com.melnetix.android.studyspace.objects.Bookmark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of Bookmark objects
 */
public class BookmarkCollection
{
    /**
     * List of bookmarks
     */
    private List<Bookmark> bookmarks;


    public BookmarkCollection()
    {
        bookmarks = new ArrayList<Bookmark>();
    }

    public List<Bookmark> getBookmarks()
    {
        return bookmarks;
    }

    public void setBookmarks(List<Bookmark> bookmarks)
    {
        this.bookmarks = bookmarks;
    }

    /**
     * Method that parses JSONArray and converts in to List of Bookmarks
     *
     * @param json JSON array that contains data to parse
     * @return Collection of Bookmark objects
     */
    public static BookmarkCollection parseJsonObject(JSONArray json)
    {
        // Null or empty input returns this empty collection rather than null. A JSONException
        // stops the loop and returns the bookmarks parsed so far, so an error at element 3 of 5
        // yields a collection of 2.
        BookmarkCollection collection = new BookmarkCollection();

        if (json != null && json.length() > 0) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject obj = json.getJSONObject(i);

                    JSONObject bookmarkJson = obj.getJSONObject("bookmark");
                    collection.bookmarks.add(Bookmark.parseJsonObject(bookmarkJson));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return collection;
    }

    /**
     * Works like parseJsonObject, except that each array element is the bookmark object itself,
     * with no "bookmark" wrapper to unwrap.
     */
    public static BookmarkCollection parseJsonArray(JSONArray json)
    {
        BookmarkCollection bookmarkCollection = new BookmarkCollection();

        if (json != null && json.length() > 0) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    JSONObject bookmarkJson = json.getJSONObject(i);
                    bookmarkCollection.bookmarks.add(Bookmark.parseJsonObject(bookmarkJson));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return bookmarkCollection;
    }
}
