/*
 * Holds one book parsed from a JSON object, together with its chapters, images, bookmarks,
 * questions, supplements and reading progress. Besides plain accessors, it derives paragraph
 * positions across chapters: a total count, the count before a given chapter, and the book-wide
 * index of a paragraph found by a hash. These paragraph methods read the chapter collection and
 * each Chapter's paragraph count, so the chapters must be set first.
 */
package com.melnetix.android.studyspace.objects;

import android.text.TextUtils;

import com.melnetix.android.studyspace.collections.BookmarkCollection;
import com.melnetix.android.studyspace.collections.ChapterCollection;
import com.melnetix.android.studyspace.collections.ImageCollection;
import com.melnetix.android.studyspace.collections.QuestionCollection;
import com.melnetix.android.studyspace.collections.SupplementCollection;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book {
    private int id;
    private int chargeableBookId;
    private float price;
    private String productId;
    private int categoryId;
    private int creatorId;
    private int contentType;
    private String creatorName;
    private String createdAt;
    private String updatedAt;
    private String title;
    private String description;
    private boolean isBookLoaded;
    private boolean isFavorite;
    private boolean isDemo;
    private boolean isChargeable;
    /**
     * -1 marks the total as not yet computed; getTotalParagraphsCount replaces it with the sum on
     * its first call.
     */
    private int totalParagraphsCount = -1;

    private ChapterCollection chapters;

    private BookmarkCollection bookmarks;

    private ImageCollection images;

    private QuestionCollection questions;

    private BookProgress bookProgress;

    private SupplementCollection suppliments;

    private String epubFileName;

    private boolean hasDraft;

    private String publishedAt;

    private String supplementsUpdated;

    private boolean leadersMaterial;

    private String linkToAvatar;

    /**
     * Read with optString, so a missing value is stored as an empty string rather than a number.
     */
    private String relatedBookId;

    private boolean recommended;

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
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public int getChargeableBookId() {
        return chargeableBookId;
    }

    public void setChargeableBookId(int chargeableBookId) {
        this.chargeableBookId = chargeableBookId;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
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

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public String getRelatedBookId() {
        return relatedBookId;
    }

    public void setRelatedBookId(String relatedBookId) {
        this.relatedBookId = relatedBookId;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getSupplementsUpdated() {
        return supplementsUpdated;
    }

    public void setSupplementsUpdated(String supplementsUpdated) {
        this.supplementsUpdated = supplementsUpdated;
    }

    public boolean isLeadersMaterial() {
        return leadersMaterial;
    }

    public void setLeadersMaterial(boolean leadersMaterial) {
        this.leadersMaterial = leadersMaterial;
    }

    public String getLinkToAvatar() {
        return linkToAvatar;
    }

    public void setLinkToAvatar(String linkToAvatar) {
        this.linkToAvatar = linkToAvatar;
    }

    public String getEpubFileName() {
        return epubFileName;
    }

    public void setEpubFileName(String epubFileName) {
        this.epubFileName = epubFileName;
    }

    public boolean isHasDraft() {
        return hasDraft;
    }

    public void setHasDraft(boolean hasDraft) {
        this.hasDraft = hasDraft;
    }


    /**
     * @return the bookProgress
     */
    public BookProgress getBookProgress() {
        return bookProgress;
    }

    /**
     * @param bookProgress the bookProgress to set
     */
    public void setBookProgress(BookProgress bookProgress) {
        this.bookProgress = bookProgress;
    }

    public ImageCollection getImages() {
        return images;
    }

    public void setImages(ImageCollection images) {
        this.images = images;
    }

    /**
     * @return the chaptersCollection
     */
    public ChapterCollection getChaptersCollection() {
        return chapters;
    }

    /**
     * @param chaptersCollection the chaptersCollection to set
     */
    public void setChaptersCollection(ChapterCollection chaptersCollection) {
        this.chapters = chaptersCollection;
    }

    /**
     * @return the bookmarksCollection
     */
    public BookmarkCollection getBookmarksCollection() {
        return bookmarks;
    }

    /**
     * @param bookmarksCollection the bookmarksCollection to set
     */
    public void setBookmarksCollection(BookmarkCollection bookmarksCollection) {
        this.bookmarks = bookmarksCollection;
    }

    /**
     * @return the questionsCollection
     */
    public QuestionCollection getQuestionsCollection() {
        return questions;
    }

    /**
     * @param questionsCollection the questionsCollection to set
     */
    public void setQuestionsCollection(QuestionCollection questionsCollection) {
        this.questions = questionsCollection;
    }

    public SupplementCollection getSupplimentsCollection() {
        return suppliments;
    }

    public void setSupplimentsCollection(SupplementCollection suppliments) {
        this.suppliments = suppliments;
    }

    public int getTotalParagraphsCount() {
        // The sum is kept after the first call, and setting a new chapter collection later does
        // not recompute it. Example: chapters with 3, 5 and 2 paragraphs give 10.
        if (totalParagraphsCount == -1) { //lazy initialization is used
            totalParagraphsCount = 0;
            // The field was already set to 0 above, so a call made while chapters are missing
            // fixes the stored total at 0 for later calls too.
            if (getChaptersCollection() == null || getChaptersCollection().getChapters() == null) return 0;
            for (Chapter chapter : getChaptersCollection().getChapters()) {
                totalParagraphsCount += chapter.getParagraphCount();
            }
        }
        return totalParagraphsCount;
    }

    /**
     * Expects a chapter collection to be set. Sums the paragraph counts of the chapters before
     * chapterPosition, giving the number of paragraphs ahead of that chapter; with counts 3, 5 and
     * 2, position 2 gives 8. A negative position, or one at or past the list size, gives 0.
     */
    public int getReadParagraphsCount(int chapterPosition) {
        int number = 0;
        List<Chapter> list = getChaptersCollection().getChapters();
        if (list != null && chapterPosition < list.size())
            for (int i = 0; i < chapterPosition; ++i) {
                Chapter c = list.get(i);
                number += c.getParagraphCount();
            }
        return number;
    }

    /**
     * Returns a paragraph index counted across the whole book, or 0 when the hash is empty or
     * appears in no chapter text. Chapters before the first one containing the hash add their
     * stored paragraph counts. Inside the matching chapter, the position comes from splitting its
     * text on the data-id attribute marker.
     */
    public int getParagraphNumberForHash(String hash) {
        int paragraphsBefore = 0;
        if (!TextUtils.isEmpty(hash))
            for (Chapter chapter : getChaptersCollection().getChapters()) {
                if (chapter.getChapterText().contains(hash)) {
                    // Piece 0 is the text before the first marker, so the chapter's first
                    // paragraph gets index 1. Example: after chapters totalling 4 paragraphs, the
                    // text <p data-id="a">x<p data-id="b">y splits into three pieces; hash b is in
                    // piece 2, so the result is 6.
                    String[] paragraphs = chapter.getChapterText().split("data-id=\"");
                    for (int i = 0; i < paragraphs.length; i++) {
                        String par = paragraphs[i];
                        // The first piece containing the hash wins. This can be piece 0 if the
                        // hash also appears in text before the first marker.
                        if (par.contains(hash)) {
                            return paragraphsBefore + i;
                        }
                    }
                } else {
                    paragraphsBefore += chapter.getParagraphCount();
                }
            }
        return 0;
    }

    /**
     * True whenever both the collection and its chapter list are non-null; an empty list still
     * counts as data.
     */
    public boolean isBookWithData() {
        return getChaptersCollection() != null && getChaptersCollection().getChapters() != null;
    }

    /**
     * Only ids 1 and 2 have names. 0, which optInt gives for a missing category, and any other id
     * map to "Not set".
     */
    public String getCategoryString() {
        String category = "";
        switch (categoryId) {
            case 1: {
                category = "Academic";
                break;
            }
            case 2: {
                category = "Church and Ministry";
                break;
            }
            default: {
                category = "Not set";
            }
        }
        return category;
    }

    /**
     * Accepts either a wrapper object with a "book" key or the book object itself. When "book" is
     * missing, getJSONObject throws, the stack trace is printed, and the original object is parsed
     * directly.
     */
    public static Book parseJsonObject(JSONObject jsonObject) {
        Book book = new Book();
        try {
            jsonObject = jsonObject.getJSONObject("book");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Missing keys fall back to defaults instead of failing: 0 for ints, false for booleans
        // and an empty string for strings. A JSON null in a string field comes back as the text
        // "null".
        book.setId(jsonObject.optInt("id"));
        book.setTitle(jsonObject.optString("title"));
        book.setDescription(jsonObject.optString("description"));
        // Read as a double with a fallback of 0, then narrowed to float.
        book.setPrice((float) jsonObject.optDouble("price", 0));
        book.setProductId(jsonObject.optString("google_product_id"));
        book.setCreatedAt(jsonObject.optString("created_at"));
        book.setUpdatedAt(jsonObject.optString("updated_at"));
        book.setCategoryId(jsonObject.optInt("category_id"));
        book.setCreatorId(jsonObject.optInt("creator_id"));
        book.setContentType(jsonObject.optInt("content_type_id"));
        book.setIsFavorite(jsonObject.optBoolean("favorite"));
        book.setRecommended(jsonObject.optBoolean("recommended"));
        book.setRelatedBookId(jsonObject.optString("related_book_id"));
        book.setPublishedAt(jsonObject.optString("published_at"));
        book.setSupplementsUpdated(jsonObject.optString("supplements_updated"));
        book.setLeadersMaterial(jsonObject.optBoolean("leaders_material"));
        book.setLinkToAvatar(jsonObject.optString("link_to_avatar"));
        book.setEpubFileName(jsonObject.optString("epub_filename"));
        book.setHasDraft(jsonObject.optBoolean("has_draft"));
        book.setCreatorName(jsonObject.optString("creator_name"));
        book.setChargeableBookId(jsonObject.optInt("chargeable_book_id"));
        book.setDemo(jsonObject.optBoolean("is_demo"));
        book.setChargeable(jsonObject.optBoolean("is_chargeable"));

        // Each nested part is set only when its key holds a value of the expected type; otherwise
        // the field stays null. For example, a book without a "text" array makes isBookWithData
        // return false.
        if (jsonObject.has("book_progress")) {
            JSONObject bookProgress = jsonObject.optJSONObject("book_progress");
            if (bookProgress != null) {
                book.setBookProgress(BookProgress.parseJsonObject(bookProgress));
            }
        }

        if (jsonObject.has("text")) {
            JSONArray chapters = jsonObject.optJSONArray("text");
            if (chapters != null)
                book.setChaptersCollection(ChapterCollection.parseJsonObject(chapters));
        }

        // Must run after setId, since the image collection is built with this book's id.
        if (jsonObject.has("image_urls")) {
            JSONArray images = jsonObject.optJSONArray("image_urls");
            if (images != null)
                book.setImages(ImageCollection.parseJsonObject(book.getId(), images));
        }

        if (jsonObject.has("bookmarks")) {
            JSONArray bookmarks = jsonObject.optJSONArray("bookmarks");
            if (bookmarks != null)
                book.setBookmarksCollection(BookmarkCollection.parseJsonObject(bookmarks));
        }

        if (jsonObject.has("book_questions")) {
            JSONArray questions = jsonObject.optJSONArray("book_questions");
            if (questions != null)
                book.setQuestionsCollection(QuestionCollection.parseJsonObject(questions));
        }

        if (jsonObject.has("suppliments")) {
            JSONArray suppliments = jsonObject.optJSONArray("suppliments");
            if (suppliments != null) {
                book.setSupplimentsCollection(SupplementCollection.parseJsonObject(suppliments));
            }
        }

        return book;
    }

    /**
     * Not set by parseJsonObject, so it stays false until a caller marks the book as loaded.
     */
    public boolean isBookLoaded() {
        return isBookLoaded;
    }

    public void setBookLoaded(boolean loaded) {
        this.isBookLoaded = loaded;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public boolean getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }


    public boolean isDemo() {
        return isDemo;
    }

    public void setDemo(boolean isDemo) {
        this.isDemo = isDemo;
    }

    public boolean isChargeable() {
        return isChargeable;
    }

    public void setChargeable(boolean isChargeable) {
        this.isChargeable = isChargeable;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }
}
