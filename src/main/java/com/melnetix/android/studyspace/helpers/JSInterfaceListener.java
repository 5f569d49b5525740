package com.melnetix.android.studyspace.helpers;

/**
 * Bridge-driven methods run on the WebView's background JavaScript thread, not on the UI thread.
 */
public interface JSInterfaceListener {

    public void getWebPagesCount(int count);

    public void getPageForBookmark(int page);

    public void openVideo(String json);

    public void openAudio(String json);

    public void getElementInfo(String json);

    public void getBookProgress(String offset);

    public void openQuestion(String json);

    public void openSelection(String json);
}
