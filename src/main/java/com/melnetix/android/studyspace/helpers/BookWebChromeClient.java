/*
 * WebChromeClient that doubles as a Facebook WebDialog completion listener; showing and hiding
 * custom views and dialog completion are overridden with bodies that take no action, so these
 * events are ignored.
 */
package com.melnetix.android.studyspace.helpers;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;

public class BookWebChromeClient extends WebChromeClient implements WebDialog.OnCompleteListener {

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    }

    @Override
    public void onHideCustomView() {
    }

    @Override
    public void onComplete(Bundle bundle, FacebookException e) {
    }
}
