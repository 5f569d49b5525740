/*
 * Two-way bridge between Java and the book page's script. The call methods post a javascript: URL
 * to the WebView's UI thread, and several of them evaluate a page function and pass its result
 * straight back to a matching @JavascriptInterface method on window.JSInterface, which forwards it
 * to the listener. The page therefore needs this object exposed as window.JSInterface, and a
 * listener must be set before the script calls in. Page-called methods run on a WebView background
 * thread, so listener callbacks arrive off the main thread.
 */
package com.melnetix.android.studyspace.helpers;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JSInterface {

    private WebView webView;
    private JSInterfaceListener interfaceListener;

    public JSInterface(WebView webView) {
        this.webView = webView;
    }

    public void setInterfaceListener(JSInterfaceListener interfaceListener) {
        this.interfaceListener = interfaceListener;
    }

    public JSInterfaceListener getInterfaceListener() {
        return interfaceListener;
    }

    @JavascriptInterface
    public void getWrapperScrollWidth(int width) {
        // The page reports its width in CSS pixels, so the view's pixel width is converted to dp
        // first. For example, 3600 over a 1080 px view at density 3 (360 dp) gives 10 pages.
        // MetricsConverter.init must have run.
        int pagesCount = Math.round(width / MetricsConverter.getDpFromPx(webView.getWidth()));
        interfaceListener.getWebPagesCount(pagesCount);
    }

    @JavascriptInterface
    public void getPageForBookmark(int page) {
        interfaceListener.getPageForBookmark(page);
    }

    @JavascriptInterface
    public void onVideoClick(String url) {
        interfaceListener.openVideo(url);
    }

    @JavascriptInterface
    public void onAudioClick(String url) {
        interfaceListener.openAudio(url);
    }

    @JavascriptInterface
    public void getElementInfo(String elementJSON) {
        interfaceListener.getElementInfo(elementJSON);
    }

    @JavascriptInterface
    public void getBookProgress(String json) {
        interfaceListener.getBookProgress(json);
    }

    @JavascriptInterface
    public void onQuestionClick(String url) {
        interfaceListener.openQuestion(url);
    }

    @JavascriptInterface
    public void onSelectionClick(String json) {
        interfaceListener.openSelection(json);
    }

    public void callWrapperScrollWidth() {
        // loadUrl has to run on the UI thread, hence the post; the result comes back later through
        // getWrapperScrollWidth.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.JSInterface.getWrapperScrollWidth(wrapperScrollWidth());");
            }
        });

    }

    public void callGoToPage(int page) {
        // The call returns nothing to Java; for example, page 5 becomes gotoPage(5).
        run(String.format("gotoPage(%1$s)", page));
    }

    public void callGetElementInfo(final String elementHash) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // elementHash is placed inside single quotes, so it must not contain a quote or a
                // backslash.
                webView.loadUrl(String.format("javascript:window.JSInterface.getElementInfo(elementInfo('%1$s'))",
                        elementHash));
            }
        });
    }

    public void callGoToBookmark(final int offset) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(String.format("javascript:window.JSInterface.getPageForBookmark(" +
                        "gotoBookmark(%1$s));", offset));
            }
        });
    }

    public void callAddProgress() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.JSInterface.getBookProgress(addBookmark());");
            }
        });
    }

    public void onParagraphClick() {
        run("onParagraphClick()");
    }

    private void run(final String code) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + code);
            }
        });
    }


}
