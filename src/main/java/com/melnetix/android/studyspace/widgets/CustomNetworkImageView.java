/*
 * Adds nothing to NetworkImageView except the two-argument constructor that layout inflation
 * calls, so the view can be declared in XML.
 */
package com.melnetix.android.studyspace.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The book cover view: a Volley NetworkImageView, which loads the url given to setImageUrl.
 */
public class CustomNetworkImageView extends NetworkImageView {
    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
