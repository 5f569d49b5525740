/*
 * Lets the reader pick a book font size with a seek bar, shows the choice on a sample paragraph in
 * a WebView, and stores it when saved. The slider position is always the size minus
 * BookFontSettingsHelper.MINIMUM_FONT_SIZE, and each listener turns it back into a size the same
 * way. Saving writes the size to PreferenceHelper and ends the host activity with a result that
 * says whether the size differs from the one stored when the screen opened.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.BookFontSettingsHelper;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.helpers.WebHelper;

/**
 * Font settings fragment.
 * Sets the font size preference for book reading in reader preferences
 */

public class BookFontSettingsFragment extends Fragment {

    public BookFontSettingsFragment() {
    }

    public static BookFontSettingsFragment newInstance() {
        return new BookFontSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_book_font_settings,
                container, false);

        final WebView exampleWebView = (WebView) rootView.findViewById(R.id.font_settings_example_web_view);
        SeekBar fontSizeSeekBar = (SeekBar) rootView.findViewById(R.id.font_size_seek_bar);
        Button saveSettingsButton = (Button) rootView.findViewById(R.id.save_font_setting_button);
        Button resetSettingsButton = (Button) rootView.findViewById(R.id.reset_font_settings_button);

        TextView fontMinimumTextView = (TextView) rootView.findViewById(R.id.font_minimum_text_view);
        TextView fontMaximumTextView = (TextView) rootView.findViewById(R.id.font_maximum_text_view);

        // The sample page takes its style from WebHelper, so it matches the reader's styling apart
        // from the font size, which is set on its own below.
        String styleText = WebHelper.getStyleForWebView(getActivity(), exampleWebView, false);

        String exampleHtmlData = "<html><head>" + styleText + "</head><body>" +
                "<p>Lorem ipsum dolor sit" + "amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.</p>" +
                "</body></html>";

        exampleWebView.getSettings().setJavaScriptEnabled(true);
        exampleWebView.loadDataWithBaseURL(null, exampleHtmlData, "text/html", "UTF-8", "");

        // Kept final because the save listener compares against it to decide the font_changed_key
        // flag.
        final int initialFontSize = PreferenceHelper.getFontSize();
        fontMinimumTextView.setTextSize(BookFontSettingsHelper.MINIMUM_FONT_SIZE);
        fontMaximumTextView.setTextSize(BookFontSettingsHelper.MAXIMUM_FONT_SIZE);

        WebHelper.setWebViewFontSize(exampleWebView, initialFontSize);

        // With max 10, the slider covers MINIMUM_FONT_SIZE up to MINIMUM_FONT_SIZE + 10; a stored
        // size of MINIMUM_FONT_SIZE + 4 starts the thumb at progress 4.
        fontSizeSeekBar.setMax(10);
        fontSizeSeekBar.setProgress(initialFontSize - BookFontSettingsHelper.MINIMUM_FONT_SIZE);

        // The HTML loads asynchronously, so once the page is finished the size now on the slider
        // is applied again; this keeps the preview in step even if the slider moved before loading
        // ended.
        exampleWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                int currentSize = fontSizeSeekBar.getProgress() + BookFontSettingsHelper.MINIMUM_FONT_SIZE;
                WebHelper.setWebViewFontSize(view, currentSize);
            }
        });

        // Seekbar listener
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Left empty, so dragging does not redraw the preview; the size is applied only when
            // the thumb is released.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int newSize = seekBar.getProgress() + BookFontSettingsHelper.MINIMUM_FONT_SIZE;
                WebHelper.setWebViewFontSize(exampleWebView, newSize);
            }
        });

        // Listener for save button
        saveSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved even when unchanged; only the flag passed to moveBack reflects whether it
                // differs from initialFontSize.
                int currentSize = fontSizeSeekBar.getProgress() + BookFontSettingsHelper.MINIMUM_FONT_SIZE;
                PreferenceHelper.setFontSize(currentSize);
                moveBack(currentSize != initialFontSize);
            }
        });

        //Listener for reset button
        resetSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentSize = fontSizeSeekBar.getProgress() + BookFontSettingsHelper.MINIMUM_FONT_SIZE;
                // Nothing is done when the slider already gives DEFAULT_FONT_SIZE.
                if(currentSize != BookFontSettingsHelper.DEFAULT_FONT_SIZE){
                    // setProgress does not redraw the preview, because onProgressChanged is empty,
                    // so the next line applies DEFAULT_FONT_SIZE to the WebView directly.
                    fontSizeSeekBar.setProgress(6);
                    WebHelper.setWebViewFontSize(exampleWebView, BookFontSettingsHelper.DEFAULT_FONT_SIZE);
                }
            }
        });

        return rootView;
    }

    /**
     * Returns RESULT_OK with a boolean under "font_changed_key" so the caller can tell a changed
     * size from an unchanged save, then closes the host activity.
     */
    void moveBack(boolean fontChanged){
        Intent intent = new Intent();
        intent.putExtra("font_changed_key", fontChanged);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

}
