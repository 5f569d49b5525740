/*
 * Holds one bookmark read from a flat server object; the parser, getters and setters are its only
 * behavior, and no field is checked or derived.
 */
package com.melnetix.android.studyspace.objects;

import org.json.JSONObject;

/**
 * A bookmark on a paragraph, identified by the paragraph hash. id 0 marks a bookmark not yet on
 * the server.
 */
public class Bookmark {
    /**
     * Stays 0 on a bookmark built with the setters until an id is set.
     */
    private int id;
    private int bookId;
    private int userId;
    private int paragraphNumber;
    /**
     * Chapter title and text are stored as plain strings, not as a link to a Chapter object.
     */
    private String chapterTitle;
    private String createdAt;
    private String hash;
    private String text;

    /**
     * Reads a flat bookmark object. Missing numbers become 0 and missing strings "".
     */
    public static Bookmark parseJsonObject(JSONObject jsonObject) {
        Bookmark bookmark = new Bookmark();
        // Reads a flat object only: unlike BookProgress, a {"bookmark": {...}} wrapper is not
        // unwrapped, so every field of a wrapped reply would come back 0 or empty.
        bookmark.setId(jsonObject.optInt("id"));
        // optInt reads numeric strings too; a value that is not a number gives 0, the same as a
        // missing one.
        bookmark.setBookId(jsonObject.optInt("book_id"));
        bookmark.setUserId(jsonObject.optInt("user_id"));
        bookmark.setParagraphNumber(jsonObject.optInt("paragraph_number"));
        bookmark.setChapterTitle(jsonObject.optString("chapter_title"));
        // createdAt stays as server text; Utils.convertTime can format it for display.
        bookmark.setCreatedAt(jsonObject.optString("created_at"));
        bookmark.setHash(jsonObject.optString("hash"));
        bookmark.setText(jsonObject.optString("text"));
        return bookmark;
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

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getParagraphNumber() {
        return paragraphNumber;
    }

    public void setParagraphNumber(int paragraphNumber) {
        this.paragraphNumber = paragraphNumber;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
