/*
 * Turns a server JSON array of books into a list wrapper, one Book per element in array order,
 * through Book.parseJsonObject. getBooks hands out the list itself, so a caller that adds to it
 * changes this collection.
 */
package com.melnetix.android.studyspace.collections;

import com.melnetix.android.studyspace.objects.Book;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Collection of Book objects
 */
public class BooksCollection
{
    /**
     * List of books; setBooks may replace it with null
     */
    private List<Book> books;


    public BooksCollection()
    {
        // Starts with an empty, growable list so that parseJsonObject can add straight to it.
        books = new ArrayList<Book>();
    }

    public List<Book> getBooks()
    {
        return books;
    }

    public void setBooks(List<Book> books)
    {
        this.books = books;
    }

    /**
     * Method that parses JSONArray and converts in to List of Books
     *
     * @param json JSON array of books, each wrapped as {"book": {...}} or bare
     * @return Collection of Book objects
     */
    public static BooksCollection parseJsonObject(JSONArray json)
    {
        BooksCollection collection = new BooksCollection();

        // A null or empty array gives an empty collection, never null.
        if (json != null && json.length() > 0) {
            try {
                for (int i = 0; i < json.length(); i++) {
                    // Each element must be a JSON object; a non-object element throws
                    // JSONException and stops the loop.
                    collection.books.add(Book.parseJsonObject(json.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // The first malformed element ends parsing; books parsed before it are kept.
                e.printStackTrace();
            }
        }

        return collection;
    }
}
