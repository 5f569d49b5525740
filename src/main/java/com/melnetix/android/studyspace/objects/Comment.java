/*
 * Represents a reader's comment on a book paragraph, built from a JSON object by parseJsonObject.
 * Parsing normalises the chapter fields: a missing or null chapter id becomes -1, and a missing or
 * null chapter title becomes a fixed placeholder text. The three visibility constants name the
 * levels 0 to 2.
 */
package com.melnetix.android.studyspace.objects;

import org.json.JSONObject;

public class Comment {
    private int id;
    private int bookId;
    private String text;
    private String paragraphText;
    private String createdAt;
    private int visibility;
    private int authorId;
    private String authorFullName;
    private int chapterId;
    private String imagePath;
    private String chapterTitle;
    private String paragraphHash;
    /**
     * Not read from JSON; only setRowId assigns it, so a freshly parsed comment has 0 here.
     */
    private int rowId;

    /**
     * No check ties the parsed visibility to these values; any integer from the JSON is stored as
     * it is.
     */
    public static final int VISIBILITY_ALL = 0;
    public static final int VISIBILITY_GROUP = 1;
    public static final int VISIBILITY_ME = 2;

    /**
     * String fields other than the chapter ones are not normalised: a missing key gives an empty
     * string, and a JSON null gives the text "null".
     */
    public static Comment parseJsonObject(JSONObject jsonComment) {
        Comment comment = new Comment();
        comment.setId(jsonComment.optInt("id"));
        comment.setBookId(jsonComment.optInt("book_id"));
        comment.setText(jsonComment.optString("text"));
        comment.setParagraphText(jsonComment.optString("paragraph_text"));
        comment.setParagraphHash(jsonComment.optString("paragraph_hash"));
        comment.setCreatedAt(jsonComment.optString("created_at"));
        comment.setVisibility(jsonComment.optInt("visibility"));
        comment.setAuthorId(jsonComment.optInt("author_id"));
        comment.setAuthorFullName(jsonComment.optString("full_name"));
        // optString yields "null" for a JSON null and "" for a missing key, and both count as no
        // chapter. Otherwise an "hdr" prefix is stripped before parsing, so "hdr12" and "12" both
        // give 12. Any other non-numeric value makes Integer.valueOf throw NumberFormatException
        // out of this method.
        if ("null".equals(jsonComment.optString("chapter_id")) || "".equals(jsonComment.optString("chapter_id")))
            comment.setChapterId(-1);
        else
            comment.setChapterId(Integer.valueOf(jsonComment.optString("chapter_id").replace("hdr", "")));
        comment.setImagePath(jsonComment.optString("image"));
        // Uses the same null and empty checks as the chapter id, but the two are decided
        // independently. A comment can therefore have a chapter id of -1 with a real title, or the
        // reverse.
        if (!"null".equals(jsonComment.optString("chapter_title")) && !"".equals(jsonComment.optString("chapter_title")))
            comment.setChapterTitle(jsonComment.optString("chapter_title"));
        else
            comment.setChapterTitle("not related to any chapter");
        return comment;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the bookId
     */
    public int getBookId() {
        return bookId;
    }

    /**
     * @param bookId the bookId to set
     */
    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return the paragraphText
     */
    public String getParagraphText() {
        return paragraphText;
    }

    /**
     * @param paragraphText the paragraphText to set
     */
    public void setParagraphText(String paragraphText) {
        this.paragraphText = paragraphText;
    }

    /**
     * @return the createdAt
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * @param createdAt the createdAt to set
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }


    /**
     * @return the visibility
     */
    public int getVisibility() {
        return visibility;
    }

    /**
     * @param visibility the visibility to set
     */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public String getAuthorFullName() {
        return authorFullName;
    }

    public void setAuthorFullName(String authorFullName) {
        this.authorFullName = authorFullName;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getParagraphHash() {
        return paragraphHash;
    }

    public void setParagraphHash(String paragraphHash) {
        this.paragraphHash = paragraphHash;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int id) {
        this.rowId = id;
    }
}
