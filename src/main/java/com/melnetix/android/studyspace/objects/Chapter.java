/*
 * Holds one chapter read from an element of a book's chapter array, with getters and setters and
 * no logic of its own.
 */
package com.melnetix.android.studyspace.objects;

import org.json.JSONObject;

/**
 * One chapter of a book. chapterText is the chapter HTML; level is the depth in the table of
 * contents.
 */
public class Chapter {
    /**
     * The id is kept as text exactly as given, unlike the numeric ids of the other model classes.
     */
    private String id;
    /**
     * A missing index reads as 0, which cannot be told apart from an explicit 0.
     */
    private int index;
    private int level;
    /**
     * The count is taken as the server gives it; nothing here checks it against the HTML.
     */
    private int paragraphCount;
    private String title;
    private String chapterText;
    private boolean hasQuestions;

    /**
     * Reads one element of the book's "text" array. Missing numbers become 0, missing strings "".
     */
    public static Chapter parseJsonObject(JSONObject jsonObject) {
        Chapter chapter = new Chapter();
        chapter.setId(jsonObject.optString("id"));
        chapter.setIndex(jsonObject.optInt("index"));
        chapter.setLevel(jsonObject.optInt("level"));
        chapter.setParagraphCount(jsonObject.optInt("paragraph_count"));
        chapter.setTitle(jsonObject.optString("title"));
        // The JSON key is "text" while the field is chapterText; a rename on either side has to
        // keep the other in step.
        chapter.setChapterText(jsonObject.optString("text"));
        // optBoolean gives false when has_questions is missing, and it also accepts the strings
        // "true" and "false".
        chapter.setHasQuestions(jsonObject.optBoolean("has_questions"));
        return chapter;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getParagraphCount() {
        return paragraphCount;
    }

    public void setParagraphCount(int paragraphCount) {
        this.paragraphCount = paragraphCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChapterText() {
        return chapterText;
    }

    public void setChapterText(String chapterText) {
        this.chapterText = chapterText;
    }

    public boolean isHasQuestions() {
        return hasQuestions;
    }

    public void setHasQuestions(boolean hasQuestions) {
        this.hasQuestions = hasQuestions;
    }
}
