/*
 * Receives the values that the book page script sends back through JSInterface: page counts,
 * bookmark pages, media and question URLs, and JSON strings.
 */
package com.melnetix.android.studyspace.helpers;

public interface JSInterfaceListener {

    public void getWebPagesCount(int count);

    public void getPageForBookmark(int page);

    public void openVideo(String url);

    public void openAudio(String url);

    public void getElementInfo(String json);

    public void getBookProgress(String json);

    public void openQuestion(String url);

    public void openSelection(String json);
}
