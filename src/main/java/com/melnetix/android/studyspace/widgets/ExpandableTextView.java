/*
 * Wraps a TextView so it keeps the full text it is given and displays either a cut form or the
 * whole of it. Each setText call stores the text, resets to the cut form and redraws through
 * showText. A click listener set in the constructor flips the trim flag and redraws from the same
 * stored text.
 */
package com.melnetix.android.studyspace.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a long text cut to its first TRIM_LENGTH characters and an ellipsis; a tap shows the whole
 * text, another tap cuts it again. getOriginalText always gives the whole text.
 */
public class ExpandableTextView extends TextView {

    private static final int TRIM_LENGTH = 200;

    private CharSequence originalText;
    private boolean trim;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles against the stored originalText, so the cut form is rebuilt each time
                // and no text is lost between taps.
                trim = !trim;
                showText();
            }
        });
    }

    /**
     * Every new text starts cut.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        trim = true;
        showText();
    }

    public void resetText(String text) {
        setText(text);
    }

    public String getOriginalText() {
        return originalText == null ? "" : originalText.toString();
    }

    private void showText() {
        // Texts of 200 characters or fewer are shown whole even while trim is set. A 250-character
        // text shows its first 200 characters plus "...", 203 in all.
        if (trim && originalText != null && originalText.length() > TRIM_LENGTH) {
            // Calls super to skip this class's own setText, which would otherwise overwrite
            // originalText with the shortened copy and reset trim.
            super.setText(originalText.subSequence(0, TRIM_LENGTH) + "...", BufferType.NORMAL);
        } else {
            super.setText(originalText, BufferType.NORMAL);
        }
    }
}
