package com.melnetix.android.studyspace.objects;

import org.json.JSONObject;

/**
 * An extra file of a book. categoryId: 1 user materials, 2 promo, 3 leader materials.
 * fileLocalPath is the downloaded copy, "" until the file is downloaded.
 */
public class Supplement {
    private int id;
    private int bookId;
    private int position;
    private int categoryId;
    private String fileContentType;
    private String fileName;
    private String fileUrl;
    private String previewUrl;
    private String fileLocalPath;
    private String baseContentType;
    private boolean downloadingNow;

    /**
     * Reads the inner "suppliment" object. Missing numbers become 0 and missing strings "".
     */
    public static Supplement parseJsonObject(JSONObject jsonObject) {
        Supplement supplement = new Supplement();
        supplement.setId(jsonObject.optInt("id"));
        supplement.setBookId(jsonObject.optInt("book_id"));
        supplement.setPosition(jsonObject.optInt("position"));
        supplement.setCategoryId(jsonObject.optInt("category_id"));
        supplement.setFileContentType(jsonObject.optString("content_type"));
        supplement.setFileName(jsonObject.optString("filename"));
        supplement.setFileUrl(jsonObject.optString("file_url"));
        supplement.setPreviewUrl(jsonObject.optString("preview_url"));
        supplement.setBaseContentType(jsonObject.optString("base_content"));
        return supplement;
    }

    /**
     * Never null: a file that was never downloaded gives "".
     */
    public String getFileLocalPath() {
        return fileLocalPath != null ? fileLocalPath : "";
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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getFileContentType() {
        return fileContentType;
    }

    public void setFileContentType(String fileContentType) {
        this.fileContentType = fileContentType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getBaseContentType() {
        return baseContentType;
    }

    public void setBaseContentType(String baseContentType) {
        this.baseContentType = baseContentType;
    }

    public boolean isDownloadingNow() {
        return downloadingNow;
    }

    public void setDownloadingNow(boolean downloadingNow) {
        this.downloadingNow = downloadingNow;
    }
}
