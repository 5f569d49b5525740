/*
 * Holds one user's reading position in a book as read from a server reply; parseJsonObject builds
 * it, and plain getters and setters carry the fields.
 */
package com.melnetix.android.studyspace.objects;

import org.json.JSONObject;

/**
 * Reading position of the user in a book.
 */
public class BookProgress {
    private int id;
    private int bookId;
    private int userId;
    /**
     * The paragraph number of the position; 0 when the reply has none.
     */
    private int paragraphNum;
    /**
     * Kept exactly as the server sends it; nothing here checks or computes it.
     */
    private String currentHash;
    /**
     * Timestamps stay as the server's text; Utils.convertTime or convertTimeToLong turn them into
     * display text or milliseconds.
     */
    private String createdAt;
    private String updatedAt;

    /**
     * Accepts either the {"book_progress": {...}} wrapper or the bare object. Missing numbers
     * become 0 and missing strings "".
     */
    public static BookProgress parseJsonObject(JSONObject jsonObject) {
        // optJSONObject returns null when the key is absent or not an object, so a bare progress
        // object falls through unchanged.
        if (jsonObject.optJSONObject("book_progress") != null)
            jsonObject = jsonObject.optJSONObject("book_progress");
        BookProgress progress = new BookProgress();
        // optInt also reads numbers sent as strings, so "12" gives 12; text that is not a number
        // gives 0, the same as a missing field.
        progress.setId(jsonObject.optInt("id"));
        progress.setBookId(jsonObject.optInt("book_id"));
        progress.setUserId(jsonObject.optInt("user_id"));
        progress.setParagraphNum(jsonObject.optInt("paragraph_num"));
        progress.setCurrentHash(jsonObject.optString("current_hash"));
        progress.setCreatedAt(jsonObject.optString("created_at"));
        progress.setUpdatedAt(jsonObject.optString("updated_at"));
        return progress;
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

    public int getParagraphNum() {
        return paragraphNum;
    }

    public void setParagraphNum(int paragraphNum) {
        this.paragraphNum = paragraphNum;
    }

    public String getCurrentHash() {
        return currentHash;
    }

    public void setCurrentHash(String currentHash) {
        this.currentHash = currentHash;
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
}
